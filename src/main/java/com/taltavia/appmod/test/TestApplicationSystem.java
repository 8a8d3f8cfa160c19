/*
 * Socket server that answers each connection with the next entry of a line-based test script
 * instead of doing real processing. The script file name, port and document mode are read from
 * configuration when the class loads. The constructor opens the server socket and loads the script
 * into an iterator. run accepts connections one at a time and passes each to handleRequest, which
 * asks processXMLRequest for a reply. processXMLRequest either replays the current line while its
 * count lasts or takes the next line from the iterator. processScriptLine cuts the key=value
 * fields out of the line by position and builds application-data and ext-info text, which mode3
 * wraps in the configured prefix and postfix. The progress counters are static, so every instance
 * shares them.
 */
package com.taltavia.appmod.test;

import com.taltavia.appmod.AppUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.LogStream;
import com.taltavia.tools.Syslog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Application system, which implements interaction wit Application Manager via socket.
 * Work in a loop waiting for reiies from Application system and reads a test script from file.
 * The script file name is set via props.
 */

public class TestApplicationSystem implements Runnable{

    private static String fname = Cfg.getProperty("TestAppScriptFileName");
    private static int port = new Integer(Cfg.getProperty("TestAppPort")).intValue();
    private ServerSocket serverSocket;
    private static ServerSocketFactory ssf = ServerSocketFactory.getDefault();
    private static Object lock = new Object();
    private static TestApplicationSystem instance = null;
    /**
     * Iterator over the script lines that are not comments. It is set by the constructor and
     * advanced only when no line is being repeated.
     */
    private static Iterator strs = null;
    private static int documentMode = new Integer(Cfg.getProperty("TestDocumentMode")).intValue();
    /**
     * One-based count of lines taken from the iterator. Comment lines are skipped, so this can
     * differ from the position in the file. It is used only in messages.
     */
    private static int testCaseLine = 0;
    /**
     * Repeats left for the current line. It is parsed from the count= field and decremented on
     * each repeated reply.
     */
    private static int testCaseLineIteration = 1;
    /**
     * The line being replayed while iterationFlag is true.
     */
    private static String currentLine = null;
    private static boolean iterationFlag = false;

    private static final String bSigner = "<signer> <x509-data issuer-name=\"";
    private static final String mSigner = "\" subject-name=\"";
    private static final String eSigner = "\"/></signer>";

    private static final String bFile = "<attach file-link=\"";
    private static final String mFile = " \"original-name=\"";
    private static final String eFile = "\"/>";

    /**
     * Placed in front of the application data and after the ext-info by mode3, so the two reply
     * parts together form a single document.
     */
    private static final String bXmlString = Cfg.getProperty("XMLPrefix");
    private static final String eXmlString = Cfg.getProperty("XMLPostfix");

    private static final String bExtInfo = "<ext-info stan=\"";
    private static final String mExtInfo = " xmlns=\"http://xmlsig.example/XMLSignature#ext-info\">";
    private static final String eExtInfo = "</ext-info>";


  /**
   * Waiting for responses from Aplication manager. Script file are rid with a loop.
   */
  public void run()
  {
      try
      {
          Syslog.dbg(99, "TestApplicationSystem started.");
          while(true){
              // accept blocks, and each request is handled on this same thread, so the next client
              // waits until handleRequest returns.
              Socket s = serverSocket.accept();
              handleRequest(s);
          }
      }
      catch (Exception e)
      {
          // An exception from accept ends the server thread. Failures inside a request are caught
          // in handleRequest instead.
          Syslog.err("TestApplicationSystem::run::exception: "+e);
          e.printStackTrace();
          return;
      }


  }

    /**
     * Opens the server socket and reads the script
     */
    private TestApplicationSystem() throws Exception{
        serverSocket = ssf.createServerSocket(port);
        strs = readTestScript();
    }


    private void handleRequest( Socket s ) {

        try{
            Syslog.dbg(99, "TestApplicationSystem::handleRequest::");
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            Syslog.dbg(99, "TestApplicationSystem::handleRequest get IOStreams");

            String req = getReqFromIS(is);
            Syslog.dbg(99, "TestApplicationSystem::handleRequest get IOStreams ended");


            // A null reply means the script is exhausted or the mode is not 3. The connection is
            // then closed without anything being written.
            String[] proc = processXMLRequest(req, null);

            if (proc==null) {
                os.flush();
                is.close();
                os.close();
                s.close();
                Syslog.dbg(99, "TestApplicationSystem::handleRequest processed");
                return;
            }


            writeResToOS(os, proc);
            Syslog.dbg(99, "TestApplicationSystem::handleRequest processed");


                os.flush();
                is.close();
                os.close();
                s.close();
                return;
            }
            catch(Exception e){Syslog.err("TestAppSystem::handleRequest:ex"+e);
            e.printStackTrace();
            // On failure the socket is still closed, so the peer sees end of stream instead of
            // waiting.
            try { s.close(); } catch (IOException ioe) {}
            return;}

    }

    private String getReqFromIS( InputStream is ) {
        return "Tra lal la la";
    }


    private void writeResToOS( OutputStream os, String[] answer )
            throws IOException{
        Syslog.msg("TestApplicationSystem::Reply[0]: "+answer[0]);
        Syslog.msg("TestApplicationSystem::Reply[1]: "+answer[1]);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(os, Cfg.getProperty("internalPortEncoding", "UTF8")));
        // Both reply parts go out on one line. The println of a newline character then adds two
        // more line breaks.
        out.println(answer[0]+answer[1]);
        out.println('\n');
        out.flush();
        out.close();
    }


    /**
     * This point provides iteration mechanism. It set up a loop through script lines. If function
     * haven't any lines more - function returns null.
     * @param req -is an xml request, prepared in application format
     * @param extInfo -ext-info section, which is received from Express channel server
     * @return an array, first element of which is a <application-data> section, second element is
     * a <ext-info> section.
     */
    private String[] processXMLRequest(String req, String extInfo)
            throws Exception{



        // While a line is being repeated, the saved line is processed again and neither the
        // iterator nor testCaseLine moves.
        if (iterationFlag) {
            try {
                String[] reply = null;
                reply = processScriptLine(currentLine, req, extInfo);
                Syslog.dbg(99, "TestApplicationSystem::processScriptLine::iteration "+
                       testCaseLineIteration+" line: "+testCaseLine );
                return reply;
            } catch (Exception e) {
                 throw new Exception("exception on "+testCaseLine+" line of "+fname+
                                         " file"+
                                         " iteration: "+testCaseLineIteration+
                                         "exception:"+e);
             }
        }

        else {
            // Running out of script lines returns null rather than raising an error.
            if (!strs.hasNext()) return null;
            else {
                try {
                    // The counter is incremented before processing, so the error message names the
                    // line that failed.
                    testCaseLine++;
                    String[] reply = null;
                    reply = processScriptLine((String)strs.next(), req, extInfo);
                    Syslog.dbg(99, "TestApplicationSystem::processScriptLine::iteration "+
                           testCaseLineIteration+" line: "+testCaseLine );
                    return reply;
                } catch (Exception e) {
                    throw new Exception("exception on "+testCaseLine+" line of "+fname+
                                        " file"+
                                        " iteration: "+testCaseLineIteration+
                                        "exception:"+e);
                }
            }
        }

    }


    private Iterator readTestScript() throws IOException{
        LineNumberReader lnr = new LineNumberReader(new FileReader(fname));
        Vector result = new Vector();
        String s;
        while ((s = lnr.readLine()) !=null) {
            // Only lines whose first character is # are dropped. Blank lines stay in the script as
            // test cases.
            if (s.indexOf("#")==0) continue;
            result.add(s);
        }
        Syslog.dbg(99, "TestApplicationSystem::readTestScript::script file contain "+result.size()+" lines.");
        return result.iterator();
    }


    /**
     * Parse a line of the script file
     * @param scriptLine script line
     * @return an array, first element of which is a <application-data> section, second element is
     * a <ext-info> section.
     */
    private String[]  processScriptLine(String scriptLine, String req, String extInfo) throws Exception{
        try {
            // The count is read only for a fresh line, that is, when nothing is repeating and the
            // counter is at 1. The value runs from after count= to one character before stan=. For
            // example, "count=3 stan=42" yields "3", turns on repetition and saves the line.
            if (!iterationFlag && testCaseLineIteration == 1) {
                int bc = scriptLine.indexOf("count=")+"count=".length();
                int ec = scriptLine.indexOf("stan=")-1;
                String iteration = scriptLine.substring(bc, ec);
                testCaseLineIteration = new Integer(iteration).intValue();
                if (testCaseLineIteration > 1) {
                    iterationFlag = true;
                    currentLine = scriptLine;
                }
            }

            // Trace for count=3. The first call parses 3 and decrements it to 2. The second call
            // decrements it to 1. The third call sees 1 and clears the flag. The line is therefore
            // answered three times, and the counter is left at 1 for the next line. A parse
            // failure is only printed, and the line is still answered.
            if (iterationFlag && testCaseLineIteration == 1) iterationFlag = false;
            else if (iterationFlag) testCaseLineIteration--;

        } catch(Exception e) {e.printStackTrace();}

       String appData = getAppData(scriptLine);
       String repExtInfo = constructExtInfo(scriptLine);

       return constructDocument(appData, repExtInfo);
    }

    private String getAppData(String scriptLine){
        String res = null;
        // The fields must appear in a fixed order: action, count, stan, url, application-data,
        // file-name, signer. Each value runs from the end of its key to one character before the
        // next key.
        int b = scriptLine.indexOf("application-data=")+"application-data=".length();
        int e = scriptLine.indexOf("file-name")-1;
        Syslog.dbg(99, "application-data: "+scriptLine.substring(b,e));
        res = scriptLine.substring(b,e);
        Element appDataRoot = null;
        try {
            appDataRoot = AppUtils.getDocumentElement(res);
        }
        catch(Exception pe){
            Syslog.err("TestApplicationSystem::Exception"+pe);
            pe.printStackTrace();
            // If the value does not parse as XML, an empty application-data element is returned
            // instead of failing the request.
            return "<application-data></application-data>";
        }
        // The parsed root is serialized again and wrapped in an application-data element.
        return "<application-data>"+DOMUtil.toString(appDataRoot)+"</application-data>";
    }

    private String constructExtInfo(String scriptLine)
    {
        try {
        int bAction = scriptLine.indexOf("action=")+"action=".length();
        int eAction = scriptLine.indexOf("count")-1;

        String action = scriptLine.substring(bAction, eAction);

        int bUrl = scriptLine.indexOf("url=")+"url=".length();
        int eUrl = scriptLine.indexOf("application-data=")-1;

        String url = scriptLine.substring(bUrl, eUrl);
        int bStan = scriptLine.indexOf("stan=")+"stan=".length();
        int eStan = scriptLine.indexOf("url")-1;
        String stan = scriptLine.substring(bStan,eStan);

        // The signer is written as signer=[issuer][subject]. The subject starts at the first
        // bracket after the issuer's closing bracket. For example, "signer=[CN=A][CN=B]" gives
        // issuer CN=A and subject CN=B.
        int bIssuer = scriptLine.indexOf("signer=[")+"signer=[".length();
        int eIssuer = scriptLine.indexOf("]", bIssuer);
        int bSubject = scriptLine.indexOf("[", eIssuer)+1;
        int eSubject = scriptLine.indexOf("]", bSubject);

            String issuer = scriptLine.substring(bIssuer, eIssuer);
            String subject = scriptLine.substring(bSubject, eSubject);
            int beFile = scriptLine.indexOf("file-name=")+"file-name=".length();
            int enFile = scriptLine.indexOf("signer=")-1;

            String filename = scriptLine.substring(beFile, enFile);

            Syslog.dbg(99, "fileName.length() =  "+(filename.length())+" issuer.length() = "+(issuer.length()));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = null;
            try{
                builder = factory.newDocumentBuilder();
            }
            catch(ParserConfigurationException pe){
                Syslog.err("TestApplicationSystem::"+pe);
                return null;
            }

            Document doc = builder.newDocument();

            Element extInfo = doc.createElement("ext-info");
            extInfo.setAttribute("action", action);
            if (url!=null && url.length()!=0) extInfo.setAttribute("url",url);
            // need-sign is yes only when both issuer and subject are non-empty. The signers
            // element below depends on the issuer alone.
            if (issuer != null && issuer.length()!=0 &&
                subject != null && subject.length()!=0) extInfo.setAttribute("need-sign", "yes");
            else  extInfo.setAttribute("need-sign", "no");
            // The stan value from the script is stored as the auxilary-doc-id attribute.
            if (stan!=null && stan.length()!=0) extInfo.setAttribute("auxilary-doc-id", stan);

            if (filename.length() != 0) {
                Element attaches = doc.createElement("attaches");
                Element file = doc.createElement("file");
                // The same script value serves as both the link and the original name, and
                // manifest-uri is left empty.
                file.setAttribute("file-link", filename);
                file.setAttribute("original-name", filename);
                file.setAttribute("manifest-uri", "");
                attaches.appendChild(file);
                extInfo.appendChild(attaches);
            }
            if (issuer.length() != 0) {
                Element signers = doc.createElement("signers");
                Element x509Data = doc.createElement("x509-data");
                x509Data.setAttribute("issuer-name", issuer);
                x509Data.setAttribute("subject-name", subject);
                signers.appendChild(x509Data);
                extInfo.appendChild(signers);
            }
            String reply = DOMUtil.toString(extInfo);
            Syslog.dbg(99, "_____extInfo: result ext info: "+reply);
            return reply;
        }catch(Exception e) {e.printStackTrace(); return null;}
    }

    /**
     * Only mode 3 is handled. Any other mode returns null, which handleRequest treats like the end
     * of the script.
     */
    private String[] constructDocument( String appData, String extInfo ) {
        // Only mode 3 is handled. Any other mode returns null, which handleRequest treats like the
        // end of the script.
        switch(documentMode) {
            case 3: return mode3(appData,extInfo);
        }

        return null;
    }

    private String[] mode3( String appData, String extInfo ) {
        String[] result = new String[2];
        // A fault reply loses its application-data wrapper and gets no prefix, postfix or
        // ext-info. For example, "<application-data><fault>x</fault></application-data>" becomes
        // "<fault>x</fault>" with an empty second part.
        if (appData.indexOf("<fault>") !=-1) {
            appData = appData.substring(appData.indexOf("<application-data>")+"<application-data>".length(), appData.indexOf("</application-data>"));
            result[0] = appData;
            result[1]="";
            return result;
        }
        // The prefix goes with the first part and the postfix with the second, so the joined
        // output reads prefix, application-data, ext-info, postfix.
        result[0] = bXmlString+appData;
        result[1] = extInfo+eXmlString;
        return result;
    }







    /**
     * Lazy singleton, checked again under the lock so that only one constructor call opens the
     * port. Construction errors are rethrown with a short message.
     */
    public static TestApplicationSystem getInstance() throws Exception {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null)
                    try {
                        instance = new TestApplicationSystem();
                    }catch(Exception e) {
                        e.printStackTrace();
                        throw new Exception("cant't initialize test app system: "+e);
                    }
            }
        }
        return instance;
    }

    public static void main( String[] args ) {
        try{
            // The log path joins TESTAPPDIR, TESTAPPLOGSDIR and TESTAPPLOGFILE with the file
            // separator. Standard error is redirected there, so printStackTrace output ends up in
            // that log.
            String log_file = (Cfg.getProperty("TESTAPPDIR", "")
                               + File.separator +
                               Cfg.getProperty("TESTAPPLOGSDIR")
                               + File.separator +
                               Cfg.getProperty("TESTAPPLOGFILE", "testAppLog"));

            System.setErr(new LogStream(log_file));

            // A DEBUG system property overrides the configured DEBUG level, which defaults to 0. A
            // non-numeric value throws and is caught below.
            Syslog.setLevel(Integer.parseInt(System.getProperty(
                "DEBUG", Cfg.getProperty("DEBUG", "0"))));
            // The constructor opens the port before the thread starts. If that fails, the error is
            // caught below and no server thread runs.
            new Thread(new TestApplicationSystem(), "TestApp srv").start();
        }catch(Exception e){e.printStackTrace(); Syslog.err("Test main app exception : " + e);}
    }


}
