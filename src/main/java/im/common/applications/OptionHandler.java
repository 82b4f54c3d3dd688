package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;

import java.lang.annotation.Annotation;

import javax.annotation.Nullable;

/** Turns the text given for an option into the value of its field.  Found as a public nested class of an option
 * annotation, and set up from the annotation on the field. */
public abstract class OptionHandler
{
	@Nullable
	private String _description;

	@Nullable
	private String _flag;

	public String description()
	{
		return Ensure.notNull(_description);
	}

	public String flag()
	{
		return Ensure.notNull(_flag);
	}

	/** @param text the text given for the flag, null if it was not given */
	public abstract ValueResult<Object> process(@Nullable String text, Class<?> type);

	public abstract void setupFrom(Annotation annotation);

	protected void setUsage(String flag, String description)
	{
		_flag = flag;
		_description = description;
	}
}
