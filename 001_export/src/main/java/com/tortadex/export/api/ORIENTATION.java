package com.tortadex.export.api;

public enum ORIENTATION {
     
    
     /**
     * Value must be same as the pdf format's orientation attribute
     */

    PORTRAIT {
        @Override
        public String getOrientationType(){
            return "portrait";
        }
    },
    LANDSCAPE {
        @Override
        public String getOrientationType(){
            return "landscape";
        }
    };
      
    /**
     * Returns the lowercase string that PDFConfig stores under orientation.
     */
    public abstract String getOrientationType();
    
}
