package com.taltavia.appmod.test;

import com.taltavia.appmod.AppUtils;
import com.taltavia.appmod.ApplicationEventProcessorSpi;
import com.taltavia.appmod.ConnectorException;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.Syslog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Express channel Application Manager
 *
 * 1. Этот коннектор должен передавать запросы внутреннему модулю
 * 2. Этот коннектор должен получать ответ внутреннего модуля
 * 3. Этот коннектор должен формировать ответ для сервера внешних соединений
 */

public class TestApplicationMgr extends ApplicationEventProcessorSpi
{
	public static final String APP_ROOT_ELEMENT_MODE3 = "approot";

	/**
	 * @param request [][] - массив запросов
	 * первый потом второй элемент в указанном порядке представляют
	 * 1-й: это данные в терминах приложения, которые представляют собой правильный xml и <application-data>.
	 * 2-й: ext-info, представляющий собой правильный xml и последовательность элементов типа <ext-info>
	 *
	 *
	 * @return String[] - массив ответов:
	 * Нулевой элемент - ответ для клиента (пример см. в формате обмена)
	 * Первый элемент  - буферизованный ext-info либо набор буферизованных ext-info либо null.
	 *  null - если буферизации не произошло
	 *  если есть хоть одна < fault> в DATA, то буферизация не происходит
	 */
	public String[] processXmlEvent(String[] request) throws ConnectorException
	{

		Socket socket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String res=null;
        String[] reply = new String[2];

        try
        {
            String address = Cfg.getProperty("TestAppSysHost");
            // The port is parsed before the host is checked, so a missing TestAppSysPort fails
            // first and is rewrapped by the catch below.
            int port =
                    new Integer(Cfg.getProperty("TestAppSysPort"))
                    .intValue();
            if (address == null)
            {
                throw new ConnectorException("Cfg param TestAppSysHost not set properly");
            }
            socket = new Socket(address, port);

            String enc = Cfg.getProperty("internalPortEncoding",
                                         "UTF8");

            Writer writer = new BufferedWriter(new
                    OutputStreamWriter(
                    socket.getOutputStream(), enc
                    ));
            out = new PrintWriter(writer);


			Syslog.msg("TestApplicationMgr:: Request[0]: "+request[0]);
			Syslog.msg("TestApplicationMgr:: Request[1]: "+request[1]);


			// Both request[0] and request[1] are used, so the array needs at least two elements.
			String wholeRequest = formMode3Request(request[0], request[1]);
            out.write(wholeRequest);
            // The request goes out as a single line ended by a newline.
            out.write('\n');
            out.flush();
            Syslog.dbg(5,
                    "TestApplicationMgr:processXmlRequest:data was sent. Waiting for response...");

            in = new BufferedReader(new
                                    InputStreamReader(socket.getInputStream(), enc));
            String buf = "";
            String line = "";

            // Reads until the peer closes the stream. Line breaks are dropped, so a multi-line
            // reply is joined into one string.
            do
            {
                buf += line;
            } while ( (line = in.readLine()) != null);
            in.close();
            out.close();
            socket.close();

            res = buf;

            // parse and check XML response
            if (res==null || res.length()==0)
            {
                Syslog.err(
                        "TestApplicationMgr::ProcessXmlRequest::Empty response from AppModule");
                return null;
            }
            Syslog.dbg(5,
                       "TestApplicationMgr::ProcessXmlRequest::whole response: " +
                       res);

            // The reply is parsed before the fault check, so malformed XML throws even when it
            // carries a fault.
            Element repl = AppUtils.getDocumentElement(res);
			// Any "<fault>" text anywhere returns the raw reply with an empty ext-info, and no
			// buffering happens.
			if (res.indexOf("<fault>") !=-1) {
			    reply[0] = res;
			    reply[1]="";
				return reply;
			}

			// Application data is taken as the first grandchild of the root, and ext-info as the
			// root's last child.
			Node appData = repl.getFirstChild().getFirstChild();
			Node extInfo = repl.getLastChild();
			if (extInfo == null) throw new ConnectorException("TestApplicationMgr: AppSystem return empty extInfo ");

			if (appData != null) reply[0] = DOMUtil.toString(appData);
			else reply[0] = null;

			Syslog.msg("TestApplicationMgr:: Reply[0]: "+reply[0]);

            NodeList nl = repl.getChildNodes();
            // With only one child, the last child is that same node, so reply[1] stays null,
            // meaning nothing was buffered.
            if (nl.getLength() == 1) return reply;
			reply[1] = DOMUtil.toString(extInfo);
            Syslog.msg("TestApplicationMgr:: Reply[1]: "+reply[1]);
			return reply;
        }
        catch (Exception e)
        {
			e.printStackTrace();
            // Every failure, including the ConnectorExceptions thrown above, is rewrapped into a
            // new ConnectorException carrying the message text.
            throw new ConnectorException(
                    "TestApplicationMgr error: " +
                    e.toString());
        }
        finally
        {
            try { if (socket != null) socket.close(); } catch (Exception e) {}
        }

	}//~ processXmlEvent(...)


	private static String formMode3Request( String first, String second )  throws Exception {

        // Requests containing <Forward> are sent as the plain concatenation. Otherwise both parts
        // are wrapped in one approot element and re-serialized, so malformed input throws before
        // anything is sent.
        if (first.indexOf("<Forward>") != -1) return first+second;
		String tmp = "<"+APP_ROOT_ELEMENT_MODE3+">"+first+second+"</"+APP_ROOT_ELEMENT_MODE3+">";
		Element result = AppUtils.getDocumentElement(tmp);


		String res = DOMUtil.toString(result);
		Syslog.dbg(99, "TestApplicationMgr::formMode3Request: result request = " + res);

		return res;

	}


}//~ TestApplicationMgr
