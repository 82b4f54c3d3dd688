package im.common.applications;

import im.common.Result;

/** A check of an option's value, found as a public nested class of an option annotation. */
public interface Validation
{
	Result check(Object value);
}
