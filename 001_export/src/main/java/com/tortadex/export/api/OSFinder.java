/*
 * Finds the host operating system once by substring match on the lower-cased os.name property,
 * then caches it in osName for every later call.
 */
package com.tortadex.export.api;

public class OSFinder {
    public static enum OS {WINDOWS,MAC,OTHER};
    public static OS osName = null;

    public static OS getOS(){
        if(osName == null){
            String sysos = System.getProperty("os.name").toLowerCase();
            if(sysos.indexOf("win") >=0 ){
                osName = OS.WINDOWS;
            }else if(sysos.indexOf("mac") >=0 ){
               osName = OS.MAC;
            }else{
               osName = OS.OTHER;
            }
        }
        return osName;
    }
}
