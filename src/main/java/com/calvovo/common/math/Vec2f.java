/*
 * A mutable two-component float vector whose instance methods change it in place, while the static
 * sum and subtract build their result from a copy of the left operand. normalize returns the
 * length it divided by, and rotate uses that to restore the size after turning the direction. The
 * angle methods pass the dot product straight to acos, so callers must supply unit vectors.
 */
package com.calvovo.common.math;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

public class Vec2f
{
    /**
     * Multiply radians by RTOD to get degrees, and degrees by DTOR to get radians; both factors
     * are rounded to float.
     */
    public static final float RTOD  = (float) ( 180.0 / Math.PI );
    public static final float DTOR  = (float) ( Math.PI / 180.0 );

    public float x;
    public float y;

    @Override
    public String toString() { return x + ", " + y; }

    public Vec2f()                              { x = 0; y = 0; }
    public Vec2f( float x, float y )            { set( x, y ); }
    public Vec2f( @NonNull Vec2f rhv )          { set( rhv );  }

    public void  set( float x, float y )        { this.x = x; this.y = y; }
    public void  set( @NonNull Vec2f rhv )      { x = rhv.x;  y = rhv.y;  }

    @CheckResult
    public boolean equalTo( float x, float y )  { return ( this.x == x && this.y == y ); }
    @CheckResult
    public boolean equalTo( @NonNull Vec2f rhv ){ return ( x == rhv.x  && y == rhv.y  ); }

    public void       sum( @NonNull Vec2f rhv ) { x += rhv.x; y += rhv.y;                   }
    @CheckResult
    public static Vec2f sum( @NonNull Vec2f lhv, @NonNull Vec2f rhv )
    {
        Vec2f result = new Vec2f( lhv );
        result.x += rhv.x;
        result.y += rhv.y;
        return result;
    }

    public void       subtract( @NonNull Vec2f rhv ) { x -= rhv.x; y -= rhv.y;                  }
    @CheckResult
    public static Vec2f subtract( @NonNull Vec2f lhv, @NonNull Vec2f rhv )
    {
        Vec2f result = new Vec2f( lhv );
        result.x -= rhv.x;
        result.y -= rhv.y;
        return result;
    }

    public void  scale( float scalar ) { x *= scalar; y *= scalar;              }

    /**
     * Standard 2D rotation by rad radians, counterclockwise for positive angles. The old x and y
     * are saved first because the new y still needs the old x.
     */
    public void  rotateFast( float rad )
    {
        double  angle = rad;
        float   cx    = (float) Math.cos( angle );
        float   sx    = (float) Math.sin( angle );
        float   tx = x;
        float   ty = y;

        x = tx * cx - ty * sx;
        y = tx * sx + ty * cx;
    }

    /**
     * Rotates a unit copy of the direction and then scales it back by the saved length; e.g. (0,
     * 2) at 90 degrees becomes about (-2, 0). A zero vector stays zero.
     */
    public void  rotate( float deg )
    {
        float mag = normalize();

        rotateFast( deg * DTOR );
        scale( mag );
    }

    @CheckResult
    public float   getMagnitude()          { return (float) Math.sqrt( x * x + y * y );   }
    @CheckResult
    public float   getMagnitudeSquared()   { return ( x * x ) + ( y * y );         }

    /**
     * A zero-length vector is left as it is and 0 is returned, instead of dividing by zero.
     */
    public float  normalize()           
    {
        float len = getMagnitude();
        
        if( len != 0.0f )
        {
            float invLen = 1.0f / len;
            x *= invLen;
            y *= invLen;
        }

        return len;
    }

    
    @CheckResult
    @NonNull
    public Vec2f getUnitVector()        
    {
        Vec2f vec = new Vec2f( this );
        vec.normalize();
        return vec;
    }

    @CheckResult
    public float getAngle( @NonNull Vec2f vb )
    {
        return getAngleFast( vb ) * RTOD;
    }

    /**
     * The result is in radians and is only meaningful when both vectors have unit length, since
     * acos returns NaN outside -1 to 1.
     */
    @CheckResult
    public float getAngleFast( @NonNull Vec2f vb )
    {
        return (float) Math.acos( dot( vb ) );
    }
        
    /*
    Signed results
     */
    @CheckResult
    public float getSignedAngle( @NonNull Vec2f vb )
    {
        float angle = (float) Math.acos( dot( vb ) );

        // A positive cross means vb lies counterclockwise of this vector, and that case is
        // reported as negative; e.g. (1, 0) against (0, 1) gives -90.
        if( cross( vb ) > 0.0f )
        {
            angle = -angle;
        }

        angle *= RTOD;

        return angle;
    }

    @CheckResult
    public float cross( @NonNull Vec2f rhv )
    {
        return x * rhv.y - y * rhv.x;
    }

    @CheckResult
    public float  dot( @NonNull Vec2f rhv )
    {
        return x * rhv.x + y * rhv.y;
    }
}
