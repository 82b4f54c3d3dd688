/*
 * Wraps a Class to give small reflective helpers, starting from an annotation's type, an object's
 * runtime class or a Class itself. It finds public member classes by supertype or by exact name,
 * and builds instances by matching constructor arity. Lookups return a new wrapper, or null when
 * nothing matches.
 */
package im.common.reflection;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

public class ClassEx {

  private final Class<?> _theClass;

  public static ClassEx forAnnotation(final Annotation theAnnotation) {
    return on(Ensure.notNull(theAnnotation.annotationType()));
  }

  public static ClassEx of(final Object value) {
    return on(Ensure.notNull(value.getClass()));
  }

  public static ClassEx on(final Class<?> theClass) {
    return new ClassEx(theClass);
  }

  private ClassEx(final Class<?> theClass) {
    _theClass = theClass;
  }

  /**
   * Returns the first public member class, inherited ones included, that is assignable to
   * baseType; getClasses has no fixed order, so with several matches the choice isn't fixed.
   */
  @Nullable
  public ClassEx childThatImplements(final Class<?> baseType) {
    for (final Class<?> subclass : _theClass.getClasses()) {
      if (baseType.isAssignableFrom(subclass)) {
        return on(Ensure.notNull(subclass));
      }
    }
    return null;
  }

  /**
   * Tries each public constructor whose parameter count equals arguments.length, and moves on when
   * newInstance throws IllegalArgumentException because the types don't fit. Any other failure,
   * including finding no match, ends as a ProgramError.
   */
  public <T> T create(final Object... arguments) {
    try {
      for (final Constructor<?> constructor : _theClass.getConstructors()) {
        if (constructor.getParameterTypes().length == arguments.length) {
          try {
            return (T) Ensure.notNull(constructor.newInstance(arguments));
          } catch (final IllegalArgumentException theMismatch) {
            // the arguments don't fit this constructor's parameter types: try the next one
          }
        }
      }
      throw ProgramError.withMessage("Couldn't find anything matching (%s)", Safe.string(arguments));
    } catch (final Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /**
   * name is compared with Class.getName, so a nested class needs its binary name, such as
   * pkg.Outer$Inner.
   */
  @Nullable
  public ClassEx findChildNamed(final String name) {
    for (final Class<?> subclass : _theClass.getClasses()) {
      if (subclass.getName().equals(name)) {
        return on(subclass);
      }
    }
    return null;
  }
}
