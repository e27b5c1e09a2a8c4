/*
 * Turns an XML or JSON input stream into result objects by handing each parsed piece to an
 * overridable parsing hook. For XML, parsingXmlData pulls events one at a time and passes each to
 * parsing(int, XmlPullParser). When that hook returns true on a start tag, the tag's following
 * text is saved into tagMap, which exists only during that call. For JSON, parsingJsonData reads
 * the whole stream into one string, tokenizes a single value and passes it to parsing(Object).
 * Either path needs result or resultList set first, and stopParsing, reset at the start of each
 * parse, lets the hook end the loop early.
 */
package com.calvovo.common.net;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * InputStream 자료를 처리하여 item 객체를 만들어 내는 클래스
 * InputStream 자료를 받아 parsingXmlData 함수를 호출하고, parsingXmlData 함수안에서 parsing 함수를 반복 호출함.
 * parsing 함수는 자료 구성에 따라 routine 을 작성함.
 * <p>
 *     사용예제 :
 *     InputStreamProcess<NoticeInfo> processor = new InputStreamProcess<NoticeInfo>() {
 *         public boolean parsing(int eventType, @NonNull XmlPullParser xpp) throws XmlPullParserException, NullPointerException, IOException {
 *             switch (eventType) {
 *                 case XmlPullParser.START_TAG:
 *                     String tag = xpp.getName();
 *                     if ("ITEM".compareToIgnoreCase(tag)==0) {
 *                         result = new NoticeInfo();
 *                     } else if (result!=null) {
 *                         String val = xpp.nextText();
 *                         switch (tag) {
 *                             case "vp_seq":
 *                                 result.seq = Integer.parseInt(val);
 *                                 break;
 *                             case "vp_subject":
 *                                 result.subject = val;
 *                                 break;
 *                             case "start_date":
 *                                 result.registDate = val;
 *                                 break;
 *                         }
 *                     }
 *                     break;
 *                 case XmlPullParser.END_TAG:
 *                     if (result!=null) {
 *                         if (TextUtils.isEmpty(result.registDate))
 *                             result.registDate = tagMap.get("start_date");
 *                         if (TextUtils.isEmpty(result.registDate))
 *                             result.registDate = tagMap.get("reg_date");
 *                     }
 *                     return true;
 *             }
 *             return false;
 *         }
 *     }.process(inputStream, "UTF-8");
 * </p>
 */
public abstract class InputStreamProcess<ITEM> {
    static final String TAG="DS_NetProcess";
    /**
     * At least one of result and resultList must be non-null, or both parse methods return false
     * before reading anything.
     */
    public ITEM result=null;
    public ArrayList<ITEM> resultList=null;
    /**
     * Created at the start of parsingXmlData and cleared and nulled at its end, so it is readable
     * only from inside the hook during an XML parse.
     */
    public CaseInsensitiveHashMap tagMap=null;
    /**
     * Set by the first line read or the first non-START_DOCUMENT event, and never reset to false
     * by either parse method, so it stays true for later calls on the same instance.
     */
    public boolean hasStreamData=false;
    protected boolean stopParsing=false;

    public InputStreamProcess() {
    }
    public InputStreamProcess(@Nullable ITEM result) {
        this.result=result;
    }
    public InputStreamProcess(@Nullable ArrayList<ITEM> result) {
        this.resultList=result;
    }
    /**
     * The XML loop then breaks and still returns true. The JSON loop stops reading, but the
     * partial text is still tokenized, so a cut-off value throws and the call returns false.
     */
    public void stopParsing() { stopParsing=true; }

    @CheckResult
    public @NonNull CaseInsensitiveHashMap getXmlAttributes(@NonNull XmlPullParser xpp) {
        CaseInsensitiveHashMap map=new CaseInsensitiveHashMap();
        // On an event other than START_TAG, XmlPullParser reports -1 attributes, so the loop does
        // not run and the map comes back empty.
        for (int i=0; i<xpp.getAttributeCount(); i++) {
            map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
        return map;
    }
    /**
     * Always takes the XML path, so JSON input must go through parsingJsonData directly.
     */
    public boolean process(InputStream inputStream, String encoding) {
        return parsingXmlData(inputStream, encoding);
    }
    /**
     * Overrides return true on a START_TAG to have its text recorded in tagMap. This default
     * throws, which makes parsingXmlData fail at the first event.
     */
    public boolean parsing(int eventType, @NonNull XmlPullParser xpp) throws XmlPullParserException, NullPointerException, IOException {
        throw new XmlPullParserException("Not implemented function for parse XML");
    }
    public void parsing(@NonNull Object jobj) throws JSONException {
        throw new JSONException("Not implemented function for parse JSON");
    }
    public boolean parsingJsonData(@Nullable InputStream inputStream, @NonNull String encoding) {
        if (inputStream==null) {
            (new Exception("Unable to parse JSON. No input stream.")).printStackTrace();
            return false;
        }
        if (result==null && resultList==null) {
            (new Exception("Unable to parse JSON. No output data.")).printStackTrace();
            return false;
        }
        stopParsing=false;
        boolean ok=false;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line breaks and the lines are joined with nothing between them, so a
            // newline inside a multi-line string value is lost.
            BufferedReader streamReader= new BufferedReader(new InputStreamReader(inputStream, encoding));
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                hasStreamData = true;
                if (stopParsing)
                    break;
                stringBuilder.append(inputStr);
            }
            JSONTokener tk=new JSONTokener(stringBuilder.toString());
            // Only the first value is read and any trailing text is ignored. Empty input throws a
            // JSONException, and the call returns false.
            Object jv=tk.nextValue();
            parsing(jv);
            ok=true;
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Failed to parsing JSON");
            e.printStackTrace();
        }
        return ok;
    }
    public boolean parsingXmlData(@Nullable InputStream inputStream, @NonNull String encoding) {
        if (inputStream==null) {
            (new Exception("Unable to parse XML. No input stream.")).printStackTrace();
            return false;
        }
        if (result==null && resultList==null) {
            (new Exception("Unable to parse XML. No output data.")).printStackTrace();
            return false;
        }
        stopParsing=false;
        boolean ok=false;
        tagMap=new CaseInsensitiveHashMap();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name without its prefix, so tagMap
            // keys carry no prefix.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(inputStream, encoding);
            String text;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_DOCUMENT)
                    hasStreamData=true;
                if (stopParsing)
                    break;
                // The hook runs for every event before the tag check. For <title>Hi</title>:
                // next() gives TEXT, "title"→"Hi" is stored, and the END_TAG that follows reaches
                // the hook on the next pass.
                if (parsing(eventType, xpp) && eventType==XmlPullParser.START_TAG) {
                    //tagMap에 Element와 값을 저장한다.
                    String eName = xpp.getName();
                    // For an empty element such as <a/>, this already yields END_TAG, which the
                    // continue hands to the hook without skipping it.
                    eventType = xpp.next();
                    // TEXT가 아니면 현재 이벤트를 다음 반복에서 그대로 처리한다.
                    if (eventType != XmlPullParser.TEXT)
                        continue;
                    text = xpp.getText();
                    tagMap.put(eName, text);
                }
                eventType = xpp.next();
            }
            // Also reached after a stopParsing break, so an early stop counts as success.
            ok=true;
        } catch (XmlPullParserException | NullPointerException | IOException e) {
            Log.e(TAG, "Failed to parsing XML");
            e.printStackTrace();
        }
        // Runs after a caught failure too, because the catch block does not return.
        tagMap.clear();
        tagMap=null;
        return ok;
    }
}
