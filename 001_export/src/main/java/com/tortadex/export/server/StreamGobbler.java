/*
 * Thread that drains a process stream line by line into an in-memory buffer, so the output can be
 * read afterwards with getMessage; type and serverport only label the log entry on a read error.
 */
package com.tortadex.export.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

class StreamGobbler extends Thread
{
    InputStream is;
    String type;
    int serverport;
    StringBuilder message=new StringBuilder();
    private static final Logger LOGGER = Logger.getLogger(StreamGobbler.class.getName());

    StreamGobbler(InputStream is, String type, int serverport)
    {
        this.is = is;
        this.type = type;
        this.serverport=serverport;
    }

    public void run()
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line=null;
            // Runs until end of stream, and each line is stored with a trailing newline whatever
            // the source line ending was.
            while ( (line = br.readLine()) != null)
                message.append(line+"\n");
        } catch (IOException ioe)
        {
            LOGGER.log(Level.INFO,"Exception in streamgobbler of type "+type+" for sever running on port "+serverport, ioe);
        }
    }
    
    /**
     * Earlier output is dropped, and lines read after this call go to the new buffer.
     */
    public void clearMessage(){
        message = new StringBuilder();
    }
    
    public String getMessage(){
        return message.toString();
    }
}
