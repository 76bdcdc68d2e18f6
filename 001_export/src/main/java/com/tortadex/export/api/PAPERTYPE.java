/*
 * Each constant returns a paper-size name spelled the same as the constant itself.
 * PDFConfig.addPaperType writes that name into the pdf configuration under the paperType key.
 */
package com.tortadex.export.api;

public enum PAPERTYPE {
    A3 {
        @Override
        public String getPaperType(){
            return "A3";
        }
    },
    A4 {
        @Override
        public String getPaperType(){
            return "A4";
        }
    },
    A5{
        @Override
        public String getPaperType(){
            return "A5";
        }
    },
    Legal {
        @Override
        public String getPaperType(){
            return "Legal";
        }
    },
    Letter {
        @Override
        public String getPaperType(){
            return "Letter";
        }
    },
    Tabloid {
        @Override
        public String getPaperType(){
            return "Tabloid";
        }
    }
    ;
      
    /**
     * Abstract, so each new constant must supply its own body returning its name.
     */
    public abstract String getPaperType();
    
}
