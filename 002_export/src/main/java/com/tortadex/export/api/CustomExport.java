/*
 * Builds the JSON request that is posted to a PhantomJS export server. Callers create the object
 * and call the add methods, which all write into one JSONObject, then hand the object on. The
 * constructor fills four timing defaults only where those keys are missing. calcReadTimeout later
 * adds those timings to two local allowances to size the HTTP read timeout. Each add method
 * overwrites any earlier value under its key, so the last call wins. Keys are written into the
 * JSONObject given to the constructor, so the caller sees every added value.
 */
package com.tortadex.export.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomExport {
	
	/**
	 * LOADMODULE, URLSOURCE and HTMLSOURCE are top-level keys; NAME and PAGE are the keys inside
	 * the object stored under LOADMODULE.
	 */
	public static final String LOADMODULE = "LOADMODULE";
	public static final String URLSOURCE = "URLSOURCE";
	public static final String HTMLSOURCE = "HTMLSOURCE";
	public static final String MODULENAME = "NAME";
	public static final String MODULEPAGE = "PAGE";
	
	/**
	 * Keys inside the object that addProxy stores under PROXYSETTINGS.
	 */
	public static final String PROXY_HOST = "host";
    public static final String PROXY_PORT = "port";
    public static final String PROXY_TYPE = "type";
    public static final String PROXY_USERNAME = "username";
    public static final String PROXY_PASSWORD = "password";
    
	/**
	 * Top-level request keys written by the add methods below; setDefaultParams and
	 * calcReadTimeout read the four timing keys at the end of this list.
	 */
	public static final String PROXYSETTINGS = "proxySettings";
	public static final String FILENAME = "filename";
	public static final String OUTTYPE = "outType";
	public static final String ISBASE64 = "isBase64";
	public static final String SELECTOR = "selector";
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
	 * Milliseconds added to the read timeout on top of the three configured waits. Both local
	 * allowances stay out of the JSON and only feed calcReadTimeout.
	 */
	private int overheadProcessingTime = 4000;
	
	private int pageLoadingTime = 2000;
	
	/**
	 * Shared request body: every add method writes into it, and getInputParameter returns this
	 * same instance.
	 */
	private JSONObject inputParameter;
	// page.evaluate method invoke one of the function as below
	public static final String ISPHANTOMJS ="window.BROWSER_PHANTOMJS";

	public CustomExport() throws JSONException {
		this(new JSONObject());

	}

	/**
	 * Keeps the caller's JSONObject itself, so values already in it survive and only missing
	 * timing keys get defaults.
	 */
	public CustomExport(JSONObject json) throws JSONException {
		this.inputParameter = json;
		setDefaultParams();
	}

	/**
	 * The defaults are 5000 ms for each of the three wait limits and false for waiting on
	 * resources before the condition. Keys that are already set are left alone.
	 */
	public void setDefaultParams() throws JSONException {
		setIfNotPresent(MAXWAITFORALLRESOURCESTOLOAD, 5000);
		setIfNotPresent(MAXWAITFORALLEXTERALJSFILESTOLOAD, 5000);
		setIfNotPresent(MAXWAITINGTIMEFORCONDITION, 5000);
		setIfNotPresent(WAITFORRESOURCESBEFORECONDITION, false);
	}

	/**
	 * isNull is true both for an absent key and for an explicit JSON null, so a stored null is
	 * also replaced by the default.
	 */
	public void setIfNotPresent(String key, Object value) throws JSONException {
		if (inputParameter.isNull(key)) {
			inputParameter.put(key, value);
		}
	}
	
	/**
	 * Adds the three wait limits to the page loading and overhead times, in milliseconds. With all
	 * defaults that is 5000 + 5000 + 5000 + 2000 + 4000 = 21000. Each wait value is cast to int,
	 * so those keys must hold Integer values, as the defaults and the add methods store.
	 */
	public int calcReadTimeout() throws JSONException {
		return (int) getParameter(MAXWAITFORALLRESOURCESTOLOAD)
				+ (int) getParameter(MAXWAITFORALLEXTERALJSFILESTOLOAD)
				+ (int) getParameter(MAXWAITINGTIMEFORCONDITION)+ pageLoadingTime + overheadProcessingTime;
	}

	public JSONObject getInputParameter() {
		return inputParameter;
	}

	/**
	 * Returns null for an absent key or a JSON null, where get would throw.
	 */
	public Object getParameter(String key) throws JSONException {

		return inputParameter.isNull(key) ?null:inputParameter.get(key);
	}

	/**
	 * Replaces any earlier proxy settings as a whole object.
	 */
	public void addProxy(String host, int port, String type, String user, String password) throws JSONException {
		JSONObject proxy = new JSONObject();
		proxy.put(PROXY_HOST, host);
		proxy.put(PROXY_PORT, port);
		proxy.put(PROXY_TYPE, type);
		proxy.put(PROXY_USERNAME, user);
		proxy.put(PROXY_PASSWORD, password);
		inputParameter.put(PROXYSETTINGS, proxy);
	}

	/**
	 * Stores one module; a second call replaces the first instead of adding to it.
	 */
	public void addModule(String modulename, String pagename) throws JSONException {
		JSONObject module = new JSONObject();
		module.put(MODULENAME, modulename);
		module.put(MODULEPAGE, pagename);
		inputParameter.put(LOADMODULE, module);
	}
	
	public void addURL(String url) throws JSONException {
		inputParameter.put(URLSOURCE, url);
	}
	
	public void addHTMLSource(String htmlcontent) throws JSONException {
		inputParameter.put(HTMLSOURCE, htmlcontent);
	}
	
	/**
	 * Builds the jsexecution object from whichever parts are non-null. When both are null nothing
	 * is written, and any earlier jsexecution value stays. An empty array still yields an empty
	 * jsfiles list.
	 */
	public void addJSExecution(String[] jsFiles, String functionBody) throws JSONException   {
		JSONObject jsExecution =new JSONObject();
		if(jsFiles != null){
			JSONArray jsFilesJSONArray =new JSONArray();
			for (String file:jsFiles){
				jsFilesJSONArray.put(file);
			}
			jsExecution.put(JSFILES, jsFilesJSONArray);
		}
		if(functionBody!= null){
			jsExecution.put(FUNCTIONBODY, functionBody);
		}
		if(jsFiles != null || functionBody!= null)
			inputParameter.put(JSEXECUTION,jsExecution);
	}

	/**
	 * Stores the given object as it is, replacing anything the other overload wrote.
	 */
	public void addJSExecution(JSONObject jsExecution) throws JSONException {
		inputParameter.put(JSEXECUTION, jsExecution);
	}

	public void addSelector(String selector) throws JSONException {
		inputParameter.put(SELECTOR, selector);
	}

	public void addOutType(String outType) throws JSONException {
		inputParameter.put(OUTTYPE, outType);
	}
	
	public void addFileName(String filename) throws JSONException {
		inputParameter.put(FILENAME, filename);
	}

	/**
	 * Only true writes the key, and it stores the string "true"; false leaves any earlier value
	 * untouched.
	 */
	public void addIsBase64(Boolean isBase64) throws JSONException {
		if(isBase64)
			inputParameter.put(ISBASE64, "true");
	}
	
	/**
	 * optBoolean also reads the string "true" written by addIsBase64 as true, without regard to
	 * case.
	 */
	public boolean isBase64Output() throws JSONException {
		// missing flag means plain (non-base64) output
		return inputParameter.optBoolean(ISBASE64);
	}

	public void addWaitFor(String waitFor) throws JSONException {
		inputParameter.put(WAITFOR, waitFor);
	}

	public void addViewPortWidth(int viewPortWidth) throws JSONException {
		inputParameter.put(VIEWPORTWIDTH, viewPortWidth);
	}
	public void addClipRectObject(JSONObject clipRectObject) throws JSONException {
		inputParameter.put(CLIPRECTOBJECT, clipRectObject);
	}
	
	/**
	 * Also sets outType to pdf, so a later addOutType call would override that.
	 */
	public void addPdfParams(PDFConfig pdfConfig) throws JSONException {
		addOutType("pdf");
		inputParameter.put(PDFCONFIG, pdfConfig.getJson());
	}

	public void addPageSettings(JSONObject pageSettings) throws JSONException {
		inputParameter.put(PAGESETTINGS, pageSettings);
	}

	public void addQuality(int quality) throws JSONException {
		inputParameter.put(QUALITY, quality);
	}

	public void addMaxWaitForAllResourcesToLoad(int timeout) throws JSONException {
		inputParameter.put(MAXWAITFORALLRESOURCESTOLOAD, timeout);
	}

	public void addMaxWaitForAllExteralJsFilesToLoad(int timeout) throws JSONException {
		inputParameter.put(MAXWAITFORALLEXTERALJSFILESTOLOAD, timeout);
	}

	public void addMaxWaitingTimeForCondition(int timeout) throws JSONException {
		inputParameter.put(MAXWAITINGTIMEFORCONDITION, timeout);
	}

	public void addWaitForResourcesBeforeCondition(boolean waitForResourcesBeforeCondition) throws JSONException {
		inputParameter.put(WAITFORRESOURCESBEFORECONDITION, waitForResourcesBeforeCondition);
	}

	/**
	 * Changes only the local allowance used by calcReadTimeout; nothing is written to the JSON.
	 */
	public void addOverHeadProcessingTime(int timeout) throws JSONException {
		this.overheadProcessingTime = timeout;
	}
	
	public void addPageLoadingTime(int time){
		this.pageLoadingTime = time;
	}
}
