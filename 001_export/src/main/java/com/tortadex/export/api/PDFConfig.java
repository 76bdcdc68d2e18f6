/*
 * Builds the JSON object that CustomExport.addPdfParams stores under pdfConfig. Both constructors
 * set dpi from ServerConfig.dpi. One then adds a named paper type, the other an explicit width and
 * height. The add methods put further keys, and a repeated call replaces the earlier value.
 * getJson returns the same object these methods keep changing.
 */
package com.tortadex.export.api;

import com.tortadex.export.server.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFConfig {
    /**
     * Package-visible and handed out by getJson, so classes in this package can change the
     * configuration directly.
     */
    JSONObject pdfConfig = new JSONObject();
    public static final String DPI = "dpi";
    public static final String PAPERTYPE  = "paperType";
    public static final String ORIENTATION = "orientation";
    public static final String MARGIN = "margin";
    public static final String HEADERHEIGHT = "headerHeight";
    public static final String FOOTERHEIGHT = "footerHeight";
    public static final String HEADERFUNCTIONCONTENT = "headerFunctionContent";
    public static final String FOOTERFUNCTIONCONTENT = "footerFunctionContent";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String PAGESIZE = "pageSize";

    public PDFConfig(PAPERTYPE paperType)throws JSONException{
       // ServerConfig.dpi is read at construction time, so a later change to it does not reach
       // this object; addDpi can override the value afterwards.
       addDpi(ServerConfig.dpi); 
       addPaperType(paperType);
    }
    public PDFConfig(double width,double height)throws JSONException{
       addDpi(ServerConfig.dpi);
       addWidthHeight(width, height);
    }
    
    public void addDpi(double dpi)throws JSONException{
       pdfConfig.put(DPI,dpi);
    }
  
    public void addPaperType(PAPERTYPE paperType)throws JSONException{
        pdfConfig.put(PAPERTYPE,paperType.getPaperType());
    }

    /**
     * Sizes are stored as plain numbers under pageSize. Calling this on an object built from a
     * paper type leaves paperType set as well.
     */
    public void addWidthHeight(double width,double height)throws JSONException{
        JSONObject pageSize = new JSONObject();    
        pageSize.put(WIDTH,width);
        pageSize.put(HEIGHT, height);
        pdfConfig.put(PAGESIZE, pageSize);
    }
    
    public void addMargin(double top,double right,double bottom,double left)throws JSONException{
        JSONObject margin= new JSONObject();
        // Margins are stored as inch strings built by concatenating a double, so 0.5 becomes
        // "0.5in" and 1 becomes "1.0in".
        margin.put("top", top+"in");
        margin.put("bottom", bottom+"in");
        margin.put("left", left+"in");
        margin.put("right", right+"in");
        pdfConfig.put(MARGIN, margin);
    }
    
    /**
     * Same format as the four-sided form, with one value for every side; 0.25 gives "0.25in" on
     * all four.
     */
    public void addMargin(double inDimension)throws JSONException{
        JSONObject margin= new JSONObject();
        margin.put("top", inDimension+"in");
        margin.put("bottom", inDimension+"in");
        margin.put("left", inDimension+"in");
        margin.put("right", inDimension+"in");
        pdfConfig.put(MARGIN, margin);
    }
    
    public void addOrientation(ORIENTATION orientationType)throws JSONException{
        pdfConfig.put(ORIENTATION,orientationType.getOrientationType());
    }
    
    public void addHeader(double headerHeightInInches,String headerContentFunction)throws JSONException{
        // The height becomes an inch string such as "0.75in". The function content is stored
        // unchanged as text; addFooter works the same way for the footer keys.
        pdfConfig.put(HEADERHEIGHT, headerHeightInInches + "in");
        pdfConfig.put(HEADERFUNCTIONCONTENT,headerContentFunction);
    }
        
    public void addFooter(double footerHeightInInches,String footerContentFunction)throws JSONException{
        pdfConfig.put(FOOTERHEIGHT, footerHeightInInches + "in");
        pdfConfig.put(FOOTERFUNCTIONCONTENT,footerContentFunction);
    }
    public JSONObject getJson(){
        return pdfConfig;
    }
}
