/*
 * Sends e-mail through a fluent builder whose interface types fix the call order: an optional
 * from, then to, an optional subject, then body, then sendHtml or sendPlain. The builder hands its
 * fields to a static dispatcher. The dispatcher sends through whichever handler is on top of a
 * shared handler stack, guarded by a lock. At class load the stack holds a handler that sends real
 * mail over SMTP. trap() pushes an in-memory recorder that must be released in reverse order of
 * trapping.
 */
package im.common.communication;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.StringEx;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.immutable.ImmutableStack;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.threading.Wait;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Ignore;
import org.junit.Test;

public class Mail
{
	public interface MailBuilderBody
	{
		MailBuilderSender body(String body);
	}

	/**
	 * Extending MailBuilderTo lets a caller skip from() and go straight to to().
	 */
	public interface MailBuilderFromOrTo extends MailBuilderTo
	{
		MailBuilderTo from(String sender);
	}

	public interface MailBuilderSender
	{
		void sendHtml();

		void sendPlain();
	}

	/**
	 * Extending MailBuilderBody makes subject() optional; body() can follow to() directly.
	 */
	public interface MailBuilderSubjectOrBody extends MailBuilderBody
	{
		MailBuilderBody subject(String subject);
	}

	public interface MailBuilderTo
	{
		MailBuilderSubjectOrBody to(String recipient);
	}

	public interface MailHandler
	{
		void send(String sender, String target, String subject, String body, boolean isHtml);
	}

	/**
	 * Implements every builder stage at once, so each stage method returns this and the interface
	 * type only limits which call may come next.
	 */
	private static class MailBuilder implements MailBuilderFromOrTo, MailBuilderSubjectOrBody, MailBuilderSender
	{
		String _body;
		String _from = Habitat.applicationName().replace(" ", "") + "@company.example";
		String _subject;
		/**
		 * Both public entry points, Mail.from and Mail.to, lead through to(), so this default is
		 * overwritten before any send.
		 */
		String _to = "error@company.example";

		/**
		 * Subject and body start empty, so skipping subject() sends an empty subject rather than
		 * null.
		 */
		public MailBuilder()
		{
			_subject = "";
			_body = "";
		}

		@Override
		public MailBuilderSender body(String body)
		{
			_body = body;

			return this;
		}

		@Override
		public MailBuilderTo from(String sender)
		{
			_from = sender;

			return this;
		}

		/**
		 * The handler is looked up only here, at send time, so a trap pushed after the builder was
		 * created still catches the message.
		 */
		private void send(boolean isHtml)
		{
			Mail.sendMail(_from, _to, _subject, _body, isHtml);
		}

		@Override
		public void sendHtml()
		{
			send(true);
		}

		@Override
		public void sendPlain()
		{
			send(false);
		}
		@Override
		public MailBuilderBody subject(String subject)
		{
			_subject = subject;

			return this;
		}

		@Override
		public MailBuilderSubjectOrBody to(String recipient)
		{
			_to = recipient;

			return this;
		}
	}

	/**
	 * Records messages in memory instead of sending them; every access to the list locks it
	 * because sends may come from other threads than the checks.
	 */
	public static class MailTrap implements MailHandler
	{

		public static class TrappedMessage
		{
			public final String body;
			public final String sender;
			public final String subject;
			public final String target;

			public TrappedMessage(String sender, String target, String subject, String body)
			{
				this.target = target;
				this.sender = sender;
				this.subject = subject;
				this.body = body;
			}
		}

		private final List<TrappedMessage> _messages = new ArrayList<>();

		public int count()
		{
			synchronized (_messages)
			{
				return _messages.size();
			}
		}

		/**
		 * With no trapped messages, get(0) throws rather than returning null.
		 */
		public TrappedMessage first()
		{
			synchronized (_messages)
			{
				return Ensure.notNull(_messages.get(0));
			}
		}

		/**
		 * Only succeeds if this trap is the most recently pushed handler; otherwise release
		 * throws.
		 */
		public void releaseTrap()
		{
			release(this);
		}

		@Override
		public void send(String sender, String target, String subject, String body, boolean isHtml)
		{
			synchronized (_messages)
			{
				_messages.add(new TrappedMessage(sender, target, subject, body));
			}
		}

		/**
		 * The condition is true only when the count equals desiredCount exactly, so overshooting,
		 * e.g. 3 messages while waiting for 2, never satisfies it.
		 */
		public void waitFor(final int desiredCount)
		{
			Wait.forTrue(new Functions.Func<Boolean>()
			{
				@Override
				public Boolean run()
				{
					return count() == desiredCount;
				}
			});
		}
	}

	public static class Tests extends TestBase
	{
		// this test should only be run manually

		@Test
		public void fakeTest()
		{

		}

		@Ignore
		@Test
		public void testmail()
		{
			// The target string holds two addresses separated by a semicolon, which RealMail
			// splits into separate recipients.
			Mail.to("alice.sample@company.example; bob.sample@company.example")
			    .subject("a test of java mail api")
			    .body("blah blah blah")
			    .sendPlain();

			Mail.to("alice.sample@company.example")
			    .subject("a test of java mail api")
			    .body("<html><body><h1>OMG</h1></body></html>")
			    .sendHtml();
		}
	}

	/**
	 * Builds a MIME message from the handler arguments and sends it over an authenticated SMTP
	 * session.
	 */
	private static class RealMail implements MailHandler
	{
		/**
		 * Parses one address, turning a parse failure into a ProgramError so it can pass through
		 * the select call.
		 */
		private static final Functions.Func1<String, Address> toAddress = new Functions.Func1<String, Address>()
		{
			@Override
			public Address apply(String target)
			{
				try
				{
					return new InternetAddress(target);
				}
				catch (AddressException theException)
				{
					throw ProgramError.insteadOf(theException);
				}
			}
		};

		@Override
		public void send(String sender, String target, String subject, String body, boolean isHtml)
		{
			try
			{
				// Set the recipients' email addresses
				LinqList<Address> addressList = StringEx.splitRegex(Ensure.notNull(target.trim()), "\\s*[,;]\\s*")
				                                        .select(toAddress);

				// Rejects a message with no recipients before any session is opened.
				if (addressList.isEmpty())
					throw ProgramError.withMessage("The email target list is empty");

				Session mailSession = sessionGodaddy();

				Message simpleMessage = new MimeMessage(mailSession);

				simpleMessage.setFrom(new InternetAddress(sender));

				simpleMessage.setRecipients(Message.RecipientType.TO, addressList.toArray(Address.class));

				simpleMessage.setSubject(subject);

				// The charset is fixed to UTF-8 for both content types.
				String type = isHtml ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
				simpleMessage.setContent(body, type);

				Transport.send(simpleMessage);
			}
			catch (Exception theException)
			{
				// Any failure, from address parsing to transport, is logged and rethrown as a
				// ProgramError, so callers handle one exception type.
				Log.error(theException, "Error sending mail");

				throw ProgramError.insteadOf(theException);
			}
		}

		private Session sessionGodaddy()
		{
			Properties props = new Properties();
			// Host and port can be overridden by the mail.smtp.host and mail.smtp.port system
			// properties; the literals are only fallbacks.
			props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtpout.asia.secureserver.net"));
			props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "80"));
			// STARTTLS and authentication are always on, so the session will ask the authenticator
			// below for credentials.
			props.setProperty("mail.smtp.starttls.enable", "true");
			props.setProperty("mail.smtp.auth", "true");

			Authenticator authenticator = simpleAuthenticator("mailout@company.example", "PASSWORD_PLACEHOLDER");

			Session mailSession = Ensure.notNull(Session.getInstance(props, authenticator));

			return mailSession;
		}

		/**
		 * Returns the same PasswordAuthentication object every time the session asks.
		 */
		private Authenticator simpleAuthenticator(final String user, final String password)
		{
			final PasswordAuthentication result = new PasswordAuthentication(user, password);
			return new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return result;
				}
			};
		}

	}

	/**
	 * The top of the stack is the active handler. The stack is replaced rather than mutated, and
	 * every read or replacement happens under _lockObject.
	 */
	private static ImmutableStack<MailHandler> _currentHandlers;
	private static Object _lockObject = new Object();

	static
	{
		// release() pops only a MailTrap, so this RealMail at the bottom is never removed.
		_currentHandlers = ImmutableStack.<MailHandler>empty().push(new RealMail());
	}

	private static MailBuilder create()
	{
		return new MailBuilder();
	}

	public static MailBuilderTo from(String sender)
	{
		return create().from(sender);
	}

	private static void release(MailTrap trap)
	{
		synchronized (_lockObject)
		{
			// Identity comparison enforces last-trapped, first-released order.
			if (_currentHandlers.current() != trap)
				throw ProgramError.withMessage("Attempt to release a trap out of order");

			_currentHandlers = _currentHandlers.pop();
		}
	}

	private static void sendMail(String sender, String target, String subject, String body, boolean isHtml)
	{
		MailHandler handler;

		synchronized (_lockObject)
		{
			// Only the lookup is locked; the send itself runs outside the lock, so a slow SMTP
			// send does not block trap() or release().
			handler = _currentHandlers.current();
		}

		handler.send(sender, target, subject, body, isHtml);
	}

	public static MailBuilderSubjectOrBody to(String target)
	{
		return create().to(target);
	}

	/**
	 * Creating the trap and pushing it share one lock, so concurrent traps stack in a single
	 * order.
	 */
	public static MailTrap trap()
	{
		MailTrap newTrap;

		synchronized (_lockObject)
		{
			newTrap = new MailTrap();
			_currentHandlers = _currentHandlers.push(newTrap);
		}

		return newTrap;
	}
}
