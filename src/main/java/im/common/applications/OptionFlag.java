package im.common.applications;

import im.common.ValueResult;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

/** A flag that takes no value: its boolean field is true when the flag is on the command line.
 *  
 * Note that this works with {@link OptionApplier} and should be used only on Java fields. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionFlag
{
	String description();

	String flag();

	/** Handler for a flag: whether it was given. */
	class Handler extends OptionHandler
	{
		@Override
		public ValueResult<Object> process(@Nullable String text, Class<?> type)
		{
			return ValueResult.success(Boolean.valueOf(text != null));
		}

		@Override
		public void setupFrom(Annotation annotation)
		{
			OptionFlag data = (OptionFlag) annotation;
			setUsage(data.flag(), data.description());
		}
	}
}
