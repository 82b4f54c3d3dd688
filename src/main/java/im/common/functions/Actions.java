/*
 * Defines a family of callback interfaces that take from zero to twenty arguments and return
 * nothing, grouped as static members of one holder class that cannot be instantiated. Each
 * interface has one abstract method, so a lambda or method reference of matching arity can
 * implement it, and callers invoke it through run. The zero-argument form reuses Runnable's run,
 * while the others declare their own run with one generic type per position. A nested JUnit test
 * builds the holder once through its private constructor so that the constructor gets executed.
 */
package im.common.functions;

import im.common.DoNothing;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * Holder only: every member is a static nested type or the private constructor, so referring to
 * Actions.Action3 and the like never needs an instance.
 */
public class Actions {
	/**
	 * Declares no method of its own, so its single abstract method is Runnable.run(). An Action
	 * can therefore be passed wherever a Runnable is expected, and a no-argument lambda implements
	 * it.
	 */
	public static interface Action extends Runnable {

	}

	/**
	 * Type parameter TParamN fixes the type of paramN. The type parameters are unbounded, so
	 * primitive arguments are boxed and null can be passed, and any checks on the arguments are
	 * left to the implementation.
	 */
	public static interface Action1<TParam0> {
		void run(TParam0 param0);
	}

	/**
	 * Declares its own run rather than extending Action1, so an Action2 cannot be used where an
	 * Action1 is expected. The same holds between every pair of arities in this class.
	 */
	public static interface Action2<TParam0, TParam1> {
		void run(TParam0 param0, TParam1 param1);
	}

	public static interface Action3<TParam0, TParam1, TParam2> {
		void run(TParam0 param0, TParam1 param1, TParam2 param2);
	}

	public static interface Action4<TParam0, TParam1, TParam2, TParam3> {
		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3);
	}

	public static interface Action5<TParam0, TParam1, TParam2, TParam3, TParam4> {
		/**
		 * Parameters are listed in the same order as the type parameters, so an implementing
		 * lambda receives the TParam0 argument first and the TParam4 argument last.
		 */
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4);
	}

	public static interface Action6<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5);
	}

	public static interface Action7<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6);
	}

	public static interface Action8<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7);
	}

	public static interface Action9<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8);
	}

	public static interface Action10<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9);
	}

	public static interface Action11<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10);
	}

	public static interface Action12<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11);
	}

	public static interface Action13<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12);
	}

	public static interface Action14<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13);
	}

	public static interface Action15<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14);
	}

	public static interface Action16<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15);
	}

	public static interface Action17<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15,
				TParam16 param16);
	}

	public static interface Action18<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15,
				TParam16 param16,
				TParam17 param17);
	}

	public static interface Action19<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15,
				TParam16 param16,
				TParam17 param17,
				TParam18 param18);
	}

	/**
	 * Twenty is the highest arity declared, so a callback needing more arguments has to group
	 * them, for example into one object passed through a lower-arity Action.
	 */
	public static interface Action20<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18, TParam19> {
		void run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15,
				TParam16 param16,
				TParam17 param17,
				TParam18 param18,
				TParam19 param19);
	}

	/**
	 * Private so that no code outside this class can instantiate the holder. The nested Tests
	 * class can still call it because nested types share access to the enclosing class's private
	 * members.
	 */
	private Actions() {}

	/**
	 * Declared public and static so JUnit can construct it without an enclosing Actions instance.
	 * Because it sits under src/main/java, compiling this file needs JUnit and TestBase on the
	 * main classpath.
	 */
	public static class Tests extends TestBase {
		@Test
		public void testConstructForCoverage() {
			// Runs the private constructor once and passes the result to DoNothing.with. There is
			// no assertion, so the test passes whenever construction completes without throwing.
			DoNothing.with(new Actions());
		}
	}
}
