/*
 * Builds the JSON request for one export run. The constructors wrap a caller's JSONObject, or a
 * new one, and fill in default wait times. The add methods then write keys named by the constants
 * into that same object, and getInputParameter hands it on to CustomExportUtil. calcReadTimeout
 * turns the three wait values plus two local millisecond allowances into a socket read timeout, so
 * any wait-time setters must be called before it.
 */
package com.tortadex.export.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomExport {
    public static final String LOADMODULE = "LOADMODULE";
    public static final String URLSOURCE="URLSOURCE";
    public static final String HTMLSOURCE = "HTMLSOURCE"; 
    public static final String MODULENAME ="NAME";
    public static final String MODULEPAGE ="PAGE";
    public static final String PROXY_HOST = "host";
    public static final String PROXY_PORT = "port";
    public static final String PROXY_TYPE = "type";
    public static final String PROXY_USERNAME = "username";
    public static final String PROXY_PASSWORD = "password";
    public static final String PROXYSETTINGS = "proxySettings"; 
    public static final String FILENAME="filename";
    public static final String OUTTYPE="outType";
    public static final String ISBASE64="isBase64";
    public static final String SELECTOR="selector";
    
    public static final String JSEXECUTION = "jsexecution";
    public static final String FUNCTIONBODY = "functionbody";
    public static final String JSFILES = "jsfiles";
    
    public static final String WAITFOR = "waitFor";
    public static final String STATUS = "status";
    public static final String VIEWPORTWIDTH = "viewPortWidth";
    public static final String CLIPRECTOBJECT = "clipRectObject";
    
    public static final String PDFCONFIG = "pdfConfig";
    public static final String PAGESETTINGS = "pageSettings";
    public static final String QUALITY = "quality";
    
    
    public static final String MAXWAITFORALLRESOURCESTOLOAD = "maxWaitForAllResourcesToLoad";
    public static final String MAXWAITFORALLEXTERALJSFILESTOLOAD = "maxWaitForAllExteralJsFilesToLoad";
    public static final String MAXWAITINGTIMEFORCONDITION = "maxWaitingTimeForCondition";
    public static final String WAITFORRESOURCESBEFORECONDITION = "waitForResourcesBeforeCondition";
    
    
    /**
     * Milliseconds added to the read timeout only; it is never written into the JSON request.
     */
    private int overheadProcessingTime = 4000;
    /**
     * Milliseconds added to the read timeout only, like overheadProcessingTime; changed through
     * addPageLoadingTime.
     */
    private int pageLoadingTime = 2000;
    
    /**
     * The object passed to the constructor is kept as is, so later add calls also change the
     * caller's object and the caller's own edits show up here.
     */
    private JSONObject inputParameter;
    public static final String ISPHANTOMJS = "window.BROWSER_PHANTOMJS";
  
    
    public CustomExport()throws JSONException{
        this(new JSONObject());
    }
    
    public CustomExport(JSONObject inputParameter) throws JSONException{
         this.inputParameter= inputParameter;
         // Defaults are applied after the object is stored, so any wait values the caller already
         // put in the passed object are kept.
         setDefaultParams();
    }
    
    public void setDefaultParams()throws JSONException{
        setIfNotPresent(MAXWAITFORALLRESOURCESTOLOAD,5000);
        setIfNotPresent(MAXWAITFORALLEXTERALJSFILESTOLOAD,5000);
        setIfNotPresent(MAXWAITINGTIMEFORCONDITION,5000);
        setIfNotPresent(WAITFORRESOURCESBEFORECONDITION,false);
    }
    
    public void setIfNotPresent(String key,Object value)throws JSONException{
         // isNull is true both for a missing key and for an explicit JSON null, so a key set to
         // null also receives the default.
         if(inputParameter.isNull(key)){
             inputParameter.put(key, value);
         }
    }
    
    public int calcReadTimeout()throws JSONException{
        // Each wait value must be an Integer for these casts to work. A missing or null key gives
        // null from getParameter, which fails on unboxing. With all defaults the result is 5000 +
        // 5000 + 5000 + 2000 + 4000 = 21000 ms.
        return((int)getParameter(MAXWAITFORALLRESOURCESTOLOAD) + 
               (int)getParameter(MAXWAITFORALLEXTERALJSFILESTOLOAD) + 
               (int)getParameter(MAXWAITINGTIMEFORCONDITION) + pageLoadingTime + overheadProcessingTime);
        
    }
    
    public JSONObject getInputParameter (){
        return inputParameter;
    }
    
     public Object getParameter(String key)throws JSONException{
         // Missing keys and JSON null both come back as null, so callers test for null instead of
         // handling a JSONException from get.
         return inputParameter.isNull(key) ? null : inputParameter.get(key); 
     }
    
    
   public void addProxy(String host,int port,String proxy_type,String username,String password)throws JSONException{
        JSONObject proxySettings = new JSONObject();       
        proxySettings.put(PROXY_HOST, host);
        proxySettings.put(PROXY_PORT,port);
        proxySettings.put(PROXY_TYPE,proxy_type);
        proxySettings.put(PROXY_USERNAME,username);
        proxySettings.put(PROXY_PASSWORD,password);
        // Only one proxy is held; a second call replaces the whole proxySettings object.
        inputParameter.put(PROXYSETTINGS,proxySettings);
   }
  
   // To add any module in the browser before running custom js
   public void addModule(String moduleName,String modulePage)throws JSONException{
        JSONObject module = new JSONObject();
        module.put(MODULENAME,moduleName);
        module.put(MODULEPAGE,modulePage);
        // Only one module is held under LOADMODULE; a later call overwrites the earlier module.
        inputParameter.put(LOADMODULE,module);
   }

   // To add url
   public void addURL(String url)throws JSONException{
       inputParameter.put(URLSOURCE,url);
   }
   
    // To add HTML Content
   public void addHTMLSource(String htmlcontent)throws JSONException{
       inputParameter.put(HTMLSOURCE,htmlcontent);
   }
   
   // To Add JS files to be included in the page and JS Code to execute in each page.
   public void addJSExecution(String[] jsFiles,String functionBody)throws JSONException{
       JSONObject jsExecution = new JSONObject();
       
       // A null array leaves JSFILES out entirely, while an empty array still writes an empty JSON
       // array.
       if(jsFiles != null){
          JSONArray jsFilesJSONArray = new JSONArray();
          for(String jsFile : jsFiles){
             jsFilesJSONArray.put(jsFile);
          }
          jsExecution.put(JSFILES,jsFilesJSONArray);
       }
       if(functionBody != null){
           jsExecution.put(FUNCTIONBODY,functionBody);
       }
       // When both arguments are null nothing is written, so any jsexecution set earlier is left
       // in place.
       if(jsFiles != null || functionBody != null){
        inputParameter.put(JSEXECUTION,jsExecution);       
       }
   }
   
   public void addJSExecution(JSONObject jsExecution)throws JSONException{
       inputParameter.put(JSEXECUTION,jsExecution);
   }
   
   // To add the selector
   public void addSelector(String selector)throws JSONException{
       inputParameter.put(SELECTOR,selector);
   }
   
   public void addOutType(String type)throws JSONException{
       inputParameter.put(OUTTYPE,type);
   }
   
   public void addFileName(String fileName)throws JSONException{
       inputParameter.put(FILENAME,fileName);
   }


   public void addIsBase64(Boolean isBase64) throws JSONException  {
       // A null argument fails on unboxing. False writes nothing, so it cannot clear a true set
       // earlier. The flag is stored as the string "true", not as a JSON boolean.
       if(isBase64){
           inputParameter.put(ISBASE64,"true");
       }
   }
   
   //To wait for a particular css selector
   public void addWaitFor(String selector) throws JSONException{
        inputParameter.put(WAITFOR, selector);
   }

   //To specify the view port width to render for a particular scenario
   public void addViewPortWidth(int viewPortWidth) throws JSONException{
       inputParameter.put(VIEWPORTWIDTH,viewPortWidth);
   }
   
   // To specify a rectangle dimension
   public void addClipRectObject(JSONObject clipRectObject) throws JSONException{
       inputParameter.put(CLIPRECTOBJECT,clipRectObject);
   }

   // to create a pdf output
   public void addPdfParams(PDFConfig params) throws JSONException{
       // Forces outType to "pdf", replacing any earlier addOutType value; a later addOutType call
       // would change it again.
       addOutType("pdf");
       // getJson returns PDFConfig's own object, so changes made to that PDFConfig after this call
       // still appear in the request.
       inputParameter.put(PDFCONFIG, params.getJson());
   }

   //To set the page settings
   public void addPageSettings(JSONObject pageSettings) throws JSONException{
       inputParameter.put(PAGESETTINGS,pageSettings);
   }
   //To set the quality of the image
   public void addQuality(int qualitySettings) throws JSONException{
       inputParameter.put(QUALITY, qualitySettings);
   }
 
   // to override the default wait times
   public void addMaxWaitForAllResourcesToLoad(int timeSettings)throws JSONException{
      // These overrides feed calcReadTimeout. Raising one wait to 10000 with the others at their
      // defaults lifts the read timeout from 21000 to 26000 ms.
      inputParameter.put(MAXWAITFORALLRESOURCESTOLOAD,timeSettings);
   }
   
   public void addMaxWaitForAllExteralJsFilesToLoad(int timeSettings)throws JSONException{
       inputParameter.put(MAXWAITFORALLEXTERALJSFILESTOLOAD,timeSettings);
   }
   
   public void addMaxWaitingTimeForCondition(int timeSettings)throws JSONException{
       inputParameter.put(MAXWAITINGTIMEFORCONDITION,timeSettings);
   }
   
   public void addWaitForResourcesBeforeCondition(boolean setting)throws JSONException{
       inputParameter.put(WAITFORRESOURCESBEFORECONDITION,setting);
   }
   
   //To add static data over head in timeout.
   // in millisecond
   public void addOverHeadProcessingTime(int timeout)throws JSONException{
        // Only changes the sum in calcReadTimeout; nothing is sent to the server.
        this.overheadProcessingTime = timeout;
   }
   
   // default page loading time in millisecond. 
   public void addPageLoadingTime(int loadingTime){
        this.pageLoadingTime = loadingTime;
   }
}
