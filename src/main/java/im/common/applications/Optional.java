package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;
import im.common.testing.TestBase;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

import org.junit.Test;

/** An option that may be left off the command line, in which case the field gets the default value.
 *  
 * Note that this works with {@link OptionApplier} and should be used only on Java fields. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Optional
{
	String defaultValue();

	String description();

	String flag();

	/** Handler for an optional option: the given text, or else the default value, converted to the field's type. */
	class Handler extends OptionHandler
	{
		@Nullable
		private Optional _data;

		@Override
		public ValueResult<Object> process(@Nullable String text, Class<?> type)
		{
			String value = text != null ? text : Ensure.notNull(_data).defaultValue();
			return ValueResult.success(Convert.to(value, type));
		}

		@Override
		public void setupFrom(Annotation annotation)
		{
			Optional data = (Optional) annotation;
			_data = data;
			setUsage(data.flag(), data.description());
		}
	}

	public class Tests extends TestBase
	{
		public static class HasOptions
		{
			@Optional(defaultValue = "80", description = "the port", flag = "port")
			public int port;

			@OptionFlag(description = "run as a server", flag = "asServer")
			public boolean server;
		}

		@Test
		public void testDefaultAndFlagAbsent()
		{
			HasOptions value = new HasOptions();
			assertEquals(null, OptionApplier.apply("", value));
			assertEquals(80, value.port);
			assertFalse(value.server);
		}

		@Test
		public void testGiven()
		{
			HasOptions value = new HasOptions();
			assertEquals(null, OptionApplier.apply("-asServer -port 8080", value));
			assertEquals(8080, value.port);
			assertTrue(value.server);
		}
	}
}
