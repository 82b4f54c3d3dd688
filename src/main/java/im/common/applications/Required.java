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

/** Requirement that some command line argument has been specified.  This will result in an error
 * and the application will stop executing if we don't find an argument for this on the command
 * line.
 *  
 * Note that this works with {@link OptionApplier} and should be used only on Java fields. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required
{
	String description();

	String flag();

	/** Default handler for a required option.  There's no such thing as a default value, and if the option is not supplied the option application 
	 * will fail and the application will stop executing. */
    class Handler extends OptionHandler
	{
		@Nullable
        private Required _data;

		@Override
        public ValueResult<Object> process(@Nullable String text, Class<?> type)
		{
			if (text == null)
			{
				return ValueResult.failure("Failed to find the required setting \"" + Ensure.notNull(_data).flag() + "\"");
			}

			return ValueResult.success(Ensure.notNull(Convert.to(text, type)));
		}

		@Override
        public void setupFrom(Annotation annotation)
		{
			Required data = (Required) annotation;
	        _data = data;
			setUsage(data.flag(), data.description());
		}
	}

	public class Tests extends TestBase
	{
		private class HasRequired
		{
			@Required(
				description = "the name",
				flag = "name"
			)
			@Nullable
			public String name;
		}

		@Test
        public void testRequiredMissing()
		{
			HasRequired value = new HasRequired();
			OptionApplier.Usage usage = OptionApplier.apply("", value);
			assertNotNull("usage", usage);
        }

		@Test
		public void testRequiredOption()
		{
			HasRequired value = new HasRequired();
			OptionApplier.Usage error = OptionApplier.apply("-name green", value);
			assertEquals(null, error);
			assertEquals("green", value.name);
		}
	}
}
