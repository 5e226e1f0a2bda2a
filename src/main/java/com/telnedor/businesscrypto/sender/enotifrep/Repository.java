package com.telnedor.businesscrypto.sender.enotifrep;

import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.businesscrypto.sender.EnotifException;
import com.telnedor.businesscrypto.sender.Sender;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * Publishes the listener's queued messages to one e-notification repository, in its own thread,
 * posting each as Sender does and writing the status of its file.
 */
public class Repository implements Runnable {

	private String repName;
	private String url;
	private PublisherListener listener;
	private String username;
	private String tsPartner;

	private volatile boolean finish;
	private volatile boolean finished;
	private volatile boolean working;

	public Repository(String repName, String url, PublisherListener listener, String username, String tsPartner) {
		this.repName = repName;
		this.url = url;
		this.listener = listener;
		this.username = username;
		this.tsPartner = tsPartner;
	}

	/**
	 * Takes the queued messages until finish is called. A repository that cannot be reached puts
	 * the message back, tells the listener and ends.
	 */
	public void run() {
		try {
			while (!finish) {
				// Working is set before a message is taken, so the queue and this flag never both
				// look idle while a message is on its way.
				working = true;
				Object[] pairElement = null;
				List messages = listener.getMessagesToPublish();
				synchronized (messages) {
					if (!messages.isEmpty()) {
						pairElement = (Object[]) messages.remove(0);
					}
				}
				if (pairElement == null) {
					working = false;
					Thread.sleep(200);
					continue;
				}
				File file = (File) pairElement[0];
				try {
					ErrorCode.writeOkStatusMessage(publish((MimeMessage) pairElement[1]), file, 2);
				} catch (IOException ex) {
					System.out.println("Repositorio " + repName + " no disponible: " + ex);
					messages.add(pairElement);
					listener.repositoryNotAvailable();
					return;
				} catch (Exception ex) {
					ErrorCode.writeErrorStatusMessage("Error procesando envio " + file.getName(), file, ex, 2);
				} finally {
					working = false;
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			working = false;
			finished = true;
		}
	}

	// Posts the message and gives the id replied; an answer other than 200 throws EnotifException
	private String publish(MimeMessage mimeMessage) throws Exception {
		String partnerParam = tsPartner == null ? "" : "&partner=" + URLEncoder.encode(tsPartner, "ISO-8859-1");
		HttpURLConnection httpConn = (HttpURLConnection) new URL(url + "?username=" + username + "&password=" + username + partnerParam).openConnection();
		httpConn.setRequestMethod("POST");
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		mimeMessage.writeTo(httpConn.getOutputStream());
		if (httpConn.getResponseCode() != 200) {
			throw new EnotifException("Servidor de eNotificación ha devuelto el error:" + httpConn.getResponseCode());
		}
		return Sender.parseReply(httpConn.getInputStream());
	}

	public String getRepName() {
		return repName;
	}

	/**
	 * The message being sent ends, then the thread stops.
	 */
	public void finish() {
		finish = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isWorking() {
		return working;
	}
}
