/*
 * Fills a target object's public fields from command-line flags, driven by the fields'
 * annotations. findOption turns the annotations whose ClassEx.childThatImplements finds an
 * OptionHandler or a Validation into exactly one handler and any number of validations. The
 * handler converts the flag's text to the field's type, each validation checks the result, and
 * only then is the field set by reflection. UsageBuilder collects each flag's description and any
 * per-flag error in sorted maps. apply returns null when no error was recorded, otherwise a Usage
 * to print.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.ValueResult;
import im.common.reflection.ClassEx;
import im.common.testing.TestBase;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.junit.Test;

public class OptionApplier
{
	public static class Tests extends TestBase
	{
		private class HasOptions
		{
			@Required(
				description = "the name",
				flag = "name"
			)
			@Nullable
			public String name;
		}

		@Test
		public void testRequiredOption()
		{
			HasOptions value = new HasOptions();
			// The returned Usage is ignored; the test checks only that the flag's text reached the
			// field.
			OptionApplier.apply("-name green", value);
			assertEquals("green", value.name);
		}
	}

	public static class Usage
	{
		private final SortedMap<String, String> _errors;

        private final SortedMap<String, String> _usage;

		public Usage(SortedMap<String, String> usage, SortedMap<String, String> errors)
		{
			_usage = usage;
			_errors = errors;
		}

		/**
		 * Prints each option's flag and description, then, after blank lines, each recorded error;
		 * both lists come out in flag order because the maps are sorted.
		 */
		public void showOn(Console console)
		{
			console.out.println("Usage:");
			for (Map.Entry<String, String> value : _usage.entrySet())
				console.out.println(value.getKey() + "\t" + value.getValue());

			console.out.println("\n");

			for (Map.Entry<String, String> error : _errors.entrySet())
				console.out.println(error.getKey() + "\t" + error.getValue());
		}
	}

	@Nullable
	public static Usage apply(CommandLine arguments, Object target)
	{
		Class<? extends Object> theClass = target.getClass();
		UsageBuilder builder = new UsageBuilder(arguments, target);

		// getFields sees only public fields, including inherited ones such as Application's
		// configSupportEmail, so non-public annotated fields are never applied.
		for (Field field : theClass.getFields())
		{
			OptionField option = findOption(Ensure.notNull(field));
			if (option != null)
				option.applyTo(builder);
		}

		// Checked after all the fields so that -help yields a Usage even when every option parsed;
		// its error is filed under the key help.
		if (arguments.hasFlag("help"))
			builder.recordError("help", Result.failure("help requested"));
			
		return builder.finish();
	}

	@Nullable
	public static Usage apply(String commandLine, Object target)
	{
		return OptionApplier.apply(CommandLine.from(commandLine), target);
	}

	@Nullable
	public static Usage apply(String[] commandLine, Object target)
	{
		return OptionApplier.apply(CommandLine.from(commandLine), target);
	}

	// <private

	/** Used to store the field, and its option description. */
    private static class OptionField
	{
		private final Field _field;

		/** Processes the option text we get into a value for the field. */
        private final OptionHandler _optionHandler;

        private final List<Validation> _validations;

		public OptionField(Field field, OptionHandler optionHandler, List<Validation> validations)
		{
			_field = field;
			_optionHandler = optionHandler;
			_validations = validations;

		}

		public void applyTo(UsageBuilder builder)
		{
			String flag = _optionHandler.flag();
			String description = _optionHandler.description();
			builder.record(flag, description);
			String text = builder.getText(flag);
			// text is null when the flag is absent; the handler alone decides what an absent flag
			// yields.
			ValueResult<Object> fieldValue = _optionHandler.process(text, Ensure.notNull(_field.getType()));

			if (fieldValue.failed())
			{
				builder.recordError(flag, fieldValue);
				return;
			}
			
			Object value = fieldValue.value();
			// Validations run in annotation order and stop at the first failure; a field with any
			// error keeps its previous value.
			for (Validation validation : _validations)
			{
				Result check = validation.check(value);
				if (check.failed())
				{
					builder.recordError(flag, check);
					return;
				}
			}

			builder.setValue(_field, value);
		}
	}

	private static class UsageBuilder
	{
		private final CommandLine _arguments;
		private final SortedMap<String, String> _errors = new TreeMap<String, String>();
		private final Object _target;
		private final SortedMap<String, String> _usage = new TreeMap<String, String>();

		public UsageBuilder(CommandLine arguments, Object target)
		{
			_arguments = arguments;
			_target = target;
		}

		@Nullable
		public Usage finish()
        {
			// Null means every option was applied and no help was asked for; Application treats a
			// non-null result as a reason to show usage and exit.
			if (_errors.size() == 0)
				return null;
			return new Usage(_usage, _errors);
        }

		@Nullable
        public String getText(String flag)
        {
	        return _arguments.valueOf(flag);
        }

		public void record(String flag, String description)
        {
	        _usage.put(flag, description);
        }

		public void recordError(String flag, Result check)
		{
			// One error is kept per flag; a later error for the same flag, e.g. the help error,
			// replaces the earlier one.
			_errors.put(flag, check.toString());
		}

		public void setValue(Field field, @Nullable Object value)
		{
			try
			{
				// Reflection access failures are rethrown as a ProgramError.
				field.set(_target, value);
			}
			catch (Exception theException)
			{
				throw ProgramError.insteadOf(theException);
			}
		}
	}

	private OptionApplier()
	{
	}

	private static @Nullable OptionField findOption(Field field)
	{
		List<OptionHandler> handlers = new ArrayList<OptionHandler>();
		List<Validation> validations = new ArrayList<Validation>();
		for (Annotation annotation : field.getAnnotations())
		{
			ClassEx theType = ClassEx.forAnnotation(Ensure.notNull(annotation));
			// One annotation may supply both a handler, configured from the annotation's own
			// values by setupFrom, and a validation.
			ClassEx optionHandler = theType.childThatImplements(OptionHandler.class);
			if (optionHandler != null)
			{
				OptionHandler newHandler = (OptionHandler) optionHandler.create();
				newHandler.setupFrom(Ensure.notNull(annotation));
				handlers.add(newHandler);
			}

			ClassEx validation = theType.childThatImplements(Validation.class);
			if (validation != null)
				validations.add((Validation) validation.create());
		}

		// A field with no handler is not an option; validations without a handler, or two handlers
		// on one field, throw a ProgramError instead of being ignored.
		if (handlers.size() == 0)
		{
			if (validations.size() != 0)
				throw ProgramError.withMessage("Found a validation on field %s on %s with no option specification", field.getName(), field.getDeclaringClass().getName());
			return null;
		}

		if (handlers.size() > 1)
			throw ProgramError.withMessage("found more than one option spec on field %s on %s", field.getName(), field.getDeclaringClass().getName());

		return new OptionField(field, Ensure.notNull(handlers.get(0)), validations);
	}

	// private>
}
