/*
 * A mutable three-component float vector for geometry. Instance methods change the vector in place
 * and return it so calls can be chained. Each static variant copies its first operand into a new
 * vector and then applies the matching instance method. The magnitude, angle and distance helpers
 * build on the dot product and on normalize, and getIntersection projects a point onto a segment
 * using the static squared distance. Equality checks compare floats exactly, with no tolerance.
 */
package com.calvovo.common.math;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Vec3f
{
    /**
     * getAngle multiplies its radian result by RTOD; DTOR is the inverse factor.
     */
    public static final float RTOD = (float) ( 180.0 / Math.PI );
    public static final float DTOR = (float) ( Math.PI / 180.0 );

    public float x;
    public float y;
    public float z;

    // Constructors
    public Vec3f()                                                          { zero(); }
    public Vec3f( float x, float y, float z )                               { set( x, y, z ); }
    public Vec3f( @NonNull Vec3f vector )                                   { set( vector );  }
    
    // x, y, z in comma separated list
    @CheckResult
    @Override
    @NonNull
    public String toString() { return x + ", " + y + ", " + z; }

    // Get, set attributes
    @NonNull
    public Vec3f zero()                                                   { return set( 0.0f ); }

    @NonNull
    public Vec3f set( @NonNull Vec3f rhv )                                { x = rhv.x; y = rhv.y; z = rhv.z; return this; }

    @NonNull
    public Vec3f set( float xyz )                                         { x = xyz; y = xyz; z = xyz; return this; }

    @NonNull
    public Vec3f set( float x, float y, float z )                         { this.x = x; this.y = y; this.z = z; return this; }

    // Negate
    @NonNull
    public Vec3f negative()                                               { x = -x;  y = -y; z = -z; return this; }

    /**
     * Writes the negation of rhv into this vector and overwrites its own values; rhv is left
     * unchanged unless it is this same vector.
     */
    @NonNull
    public Vec3f negative( @NonNull Vec3f rhv )                           { x = -rhv.x; y = -rhv.y; z = -rhv.z; return this; }

    @NonNull
    public Vec3f getNegative()                                            { return new Vec3f( this ).negative(); }

    /**
     * The comparison is exact, so a vector carrying tiny rounding residue does not count as zero;
     * -0.0f does count, because it equals 0.0f.
     */
    @CheckResult
    public boolean isZero()
    {
        return x == 0.0f && y == 0.0f && z == 0.0f;
    }

    // Add, subtract
    @NonNull
    public Vec3f    add( float vx, float vy, float vz )                   { x += vx; y += vy; z += vz; return this; }

    @NonNull
    public Vec3f    add( @NonNull Vec3f rhv )                             { x += rhv.x; y += rhv.y; z += rhv.z; return this; }

    @NonNull
    public Vec3f subtract( float vx, float vy, float vz )                 { x -= vx; y -= vy; z -= vz; return this; }

    @NonNull
    public Vec3f subtract( @NonNull Vec3f rhv )                           { x -= rhv.x; y -= rhv.y; z -= rhv.z; return this; }

    /**
     * Copies lhv first, so neither operand is modified.
     */
    @CheckResult
    @NonNull
    public static Vec3f add( @NonNull Vec3f lhv, @NonNull Vec3f rhv )     { return new Vec3f( lhv ).add( rhv ); }

    @CheckResult
    @NonNull
    public static Vec3f subtract( @NonNull Vec3f lhv, @NonNull Vec3f rhv )
    {
        return new Vec3f( lhv ).subtract( rhv );
    }

    // Multiply
    @NonNull
    public Vec3f multiply( float scale )                                  { x *= scale; y *= scale; z *= scale; return this; }

    /**
     * A component-wise product, not a dot or cross product; e.g. (1, 2, 3) times (2, 2, 0) gives
     * (2, 4, 0).
     */
    @NonNull
    public Vec3f multiply( float vx, float vy, float vz )                 { x *= vx; y *= vy; z *= vz; return this; }
    
    @NonNull
    public Vec3f multiply( @NonNull Vec3f rhv )                          { x *= rhv.x; y *= rhv.y; z *= rhv.z; return this; }

    @CheckResult
    @NonNull
    public static Vec3f multiply( @NonNull Vec3f lhv, @NonNull Vec3f rhv )  { return new Vec3f( lhv ).multiply( rhv );   }

    @CheckResult
    @NonNull
    public static Vec3f multiply( @NonNull Vec3f lhv, float scale )       { return new Vec3f( lhv ).multiply( scale ); }

    // Vector length
    public float normalize()
    {
        // Returns the length measured before scaling so callers can keep it; a zero vector is left
        // unchanged and 0 is returned.
        float len = getMagnitude();

        if( len != 0 )
        {
            float invLen = 1.0f / len;

            x *= invLen;
            y *= invLen;
            z *= invLen;
        }

        return len;
    }

    @CheckResult
    @NonNull
    public Vec3f getUnitVector()
    {
        Vec3f vec = new Vec3f( this );

        vec.normalize();

        return vec;
    }

    @NonNull
    public Vec3f    setMagnitude( float mag )
    {
        // Scales by the ratio of the target length to the current length; e.g. (3, 4, 0) has
        // length 5, so setMagnitude(10) multiplies by 2 to give (6, 8, 0). A zero vector has no
        // direction and is left unchanged.
        float len = getMagnitude();

        if( mag != 0 && len != 0 )
        {
            float scale = mag / len;

            x *= scale;
            y *= scale;
            z *= scale;
        }

        return this;
    }

    @CheckResult
    public float getMagnitude()        { return (float) Math.sqrt( x * x + y * y + z * z ); }

    @CheckResult
    public float getMagnitudeSquared() { return ( x * x + y * y + z * z );         }

    /**
     * Both vectors are normalized before the dot product, so any nonzero lengths work, and the
     * result is in degrees from 0 to 180. If either vector is zero, the dot is 0 and the angle
     * reads 90.
     */
    @CheckResult
    public float getAngle( @NonNull Vec3f vb )
    {
        return (float) Math.acos( getUnitVector().dot( vb.getUnitVector() ) ) * RTOD;
    }

    @CheckResult
    public float getAngleFast( @NonNull Vec3f vb )
    {
        return (float) Math.acos( getUnitVector().dot( vb.getUnitVector() ) );
    }

    // dot, cross
    @CheckResult
    public float dot( @NonNull Vec3f rhv )         { return x * rhv.x + y * rhv.y + z * rhv.z; }

    @CheckResult
    @NonNull
    public Vec3f cross( @NonNull Vec3f vb )
    {
        // Both operands are read before writing, so vb may be this vector
        float tx = x;
        float ty = y;
        float tz = z;
        float vx = vb.x;
        float vy = vb.y;
        float vz = vb.z;

        // Right-handed cross product written into this vector; e.g. (1, 0, 0) cross (0, 1, 0)
        // gives (0, 0, 1).
        x = ty * vz - tz * vy;
        y = tz * vx - tx * vz;
        z = tx * vy - ty * vx;

        return this;
    }

    @CheckResult
    @NonNull
    public static Vec3f cross( @NonNull Vec3f lhv, @NonNull Vec3f rhv )
    {
        // Works on a copy of lhv, so both inputs stay unchanged.
        return new Vec3f( lhv ).cross( rhv );
    }

    // Euclidian (straight-line) distance
    @CheckResult
    public float getDistance( @NonNull Vec3f vb )
    {
        // Straight-line distance, equal to the magnitude of the difference, computed without
        // allocating a new vector.
        float dx = x - vb.x;
        float dy = y - vb.y;
        float dz = z - vb.z;

        return (float) Math.sqrt( dx * dx + dy * dy + dz * dz );
    }

    /**
     * Skips the square root; it suits distance comparisons, since squaring keeps the same
     * ordering.
     */
    @CheckResult
    public float getDistanceSquared( @NonNull Vec3f vb )
    {
        float dx = x - vb.x;
        float dy = y - vb.y;
        float dz = z - vb.z;

        return dx * dx + dy * dy + dz * dz;
    }

    @CheckResult
    public boolean isEquals( @Nullable Vec3f rhv )
    {
        // A null argument gives false rather than an exception, and the components are compared
        // exactly.
        return rhv != null && x == rhv.x && y == rhv.y && z == rhv.z;
    }

    @CheckResult
    public static float getDistance( @NonNull Vec3f va, @NonNull Vec3f vb )
    {
        float dx = va.x - vb.x;
        float dy = va.y - vb.y;
        float dz = va.z - vb.z;

        return (float) Math.sqrt( dx * dx + dy * dy + dz * dz );
    }

    @CheckResult
    public static float getDistanceSquared( @NonNull Vec3f va, @NonNull Vec3f vb )
    {
        float dx = va.x - vb.x;
        float dy = va.y - vb.y;
        float dz = va.z - vb.z;

        return dx * dx + dy * dy + dz * dz;
    }

    // Closest point to p on line segment ab
    @CheckResult
    @NonNull
    public static Vec3f getIntersection( @NonNull Vec3f va, @NonNull Vec3f vb, @NonNull Vec3f p )
    {
        // Starts as the zero vector, which is also what is returned when the projection falls
        // outside the segment.
        Vec3f ap = new Vec3f();
        //  Compute ratio t of AB and P
        float abMag = getDistanceSquared( va, vb );

        // t is the dot product of AP and AB divided by the squared length of AB, which places the
        // projection of P on the line as a fraction of AB. For a = (0, 0, 0), b = (2, 0, 0) and p
        // = (1, 5, 0), t = 2 / 4 = 0.5 and the result is (1, 0, 0). For p = (3, 0, 0), t = 1.5 and
        // the zero vector is returned. A t of exactly 0 or 1 passes the check, so the endpoints
        // themselves can be returned.
        float t = ( p.x - va.x ) * ( vb.x - va.x ) +
                ( p.y - va.y ) * ( vb.y - va.y ) +
                ( p.z - va.z ) * ( vb.z - va.z );

        t /= abMag;
        //  Zero vector if out of the segment
        if( t < 0.0f || t > 1.0f )
        {
            return ap;
        }
        //  Compute the intersecting point
        ap.x = va.x + t * ( vb.x - va.x );
        ap.y = va.y + t * ( vb.y - va.y );
        ap.z = va.z + t * ( vb.z - va.z );

        return ap;
    }
}
