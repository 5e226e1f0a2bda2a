/*
 * Drives Repository objects directly, each on its own thread, with the test's Queue as their
 * PublisherListener. The queue holds pairs of a mail file and its parsed MimeMessage. A repository
 * takes them, sends them and writes a status file next to each mail. The tests cover a repository
 * loaded from the configuration, one whose address cannot be reached, and finish called while a
 * message is being handled.
 */
package com.telnedor.businesscrypto.sender.enotifrep;

import static com.telnedor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnedor.businesscrypto.sender.SmallMainsTest;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServers;

public class RepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		StandInServers.start();
	}

	/**
	 * A queue of messages; it can ask its repository to finish when the first message is taken.
	 */
	static class Queue implements PublisherListener {
		/**
		 * Repository reads this list from its own thread, so it is synchronized. Its items are the
		 * Object[] pairs made by pair().
		 */
		List messages = Collections.synchronizedList(new LinkedList());
		/**
		 * Counts repositoryNotAvailable calls. canPublish turns false after the first one.
		 */
		int notAvailable;
		/**
		 * When set, each take asks this repository to finish. The test can then check that the
		 * message already taken is still handled.
		 */
		Repository finishOnTake;

		public void repositoryNotAvailable() {
			notAvailable++;
		}

		public boolean canPublish() {
			return notAvailable == 0;
		}

		public List getMessagesToPublish() {
			if (finishOnTake != null) {
				finishOnTake.finish();
			}
			return messages;
		}
	}

	private Object[] pair(String name, String mail) throws Exception {
		File file = new File(tmp.getRoot(), name + ".eml");
		if (mail == null) {
			SmallMainsTest.mailWithInvoice(file, null);
		} else {
			FileUtils.writeStringToFile(file, mail, "ISO-8859-1");
		}
		// The MimeMessage is parsed from the file just written, so both halves of the pair
		// describe the same mail.
		return new Object[] {file, new MimeMessage(null, FileUtils.openInputStream(file))};
	}

	private static void runToTheEnd(Repository repository) throws Exception {
		Thread thread = new Thread(repository);
		thread.start();
		// Waits up to 20 seconds. If the run has not ended by then, the isFinished and isWorking
		// assertions fail.
		thread.join(20000);
		assertTrue(repository.isFinished());
		assertFalse(repository.isWorking());
	}

	@Test
	public void theRepositoryOfTheConfigurationWritesTheReplyOfEachMessage() throws Exception {
		Queue queue = new Queue();
		// Uses the first repository that RepositoryLoader builds for lic1 and Tradise.
		Repository repository = (Repository) RepositoryLoader.loadRepositories(queue, "lic1", "Tradise").get(0);
		queue.messages.add(pair("bien", null));
		queue.messages.add(pair("mal", "Subject: Sin destinatario\r\n\r\nHola\r\n"));
		Thread thread = new Thread(repository);
		thread.start();
		// Polls until the queue is drained and the repository is idle. finish is only called after
		// that, so both messages are handled.
		while (!queue.messages.isEmpty() || repository.isWorking()) {
			Thread.sleep(100);
		}
		repository.finish();
		thread.join(20000);

		assertTrue(StandInServers.getMessages().containsKey(read(new File(tmp.getRoot(), "bien_status.xml")).replaceAll("</?OK>", "")));
		// The mail without a recipient still gets a status, carrying the EnotifException text.
		assertTrue(read(new File(tmp.getRoot(), "mal_status.xml")).contains("EnotifException: El mensaje no tiene destinatario"));
		assertTrue(repository.isFinished());
	}

	@Test
	public void aRepositoryThatCannotBeReachedPutsTheMessageBackAndEnds() throws Exception {
		Queue queue = new Queue();
		Object[] message = pair("uno", null);
		queue.messages.add(message);

		// Port 1 on localhost gives an address that cannot be reached. The repository must report
		// once, put the pair back and end without writing a status.
		runToTheEnd(new Repository("caido", "https://localhost:1/submit/email", queue, "lic1", null));

		assertEquals(1, queue.notAvailable);
		assertEquals(Collections.singletonList(message), queue.messages);
		assertFalse(new File(tmp.getRoot(), "uno_status.xml").exists());
	}

	@Test
	public void finishLetsTheCurrentMessageEnd() throws Exception {
		Queue queue = new Queue();
		Repository repository = new Repository("enotif", "https://www.submit-host.example/submit/email", queue, "lic1", null);
		queue.messages.add(pair("uno", null));
		Object[] second = pair("dos", null);
		queue.messages.add(second);
		// Finishing on the first take lets uno be sent while dos stays in the queue.
		queue.finishOnTake = repository;

		runToTheEnd(repository);

		assertTrue(read(new File(tmp.getRoot(), "uno_status.xml")).startsWith("<OK>"));
		assertEquals(Collections.singletonList(second), queue.messages);
	}
}
