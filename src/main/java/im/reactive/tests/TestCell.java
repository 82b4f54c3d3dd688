/*
 * Replaces evaluation with storing the source cell's current value into the public input future,
 * so a test can observe what each evaluation read.
 */
package im.reactive.tests;

import im.common.threading.FutureValue;
import im.reactive.core.Cell;
import im.reactive.core.FunctionCell;

public class TestCell<T> extends FunctionCell<T> {

    private final Cell<T> _inputSource;

    public FutureValue<T> input = FutureValue.create();

    public TestCell(Cell<T> inputSource) {
        super(inputSource);
        this._inputSource = inputSource;
    }

    @Override
    protected void evaluate() {
        this.input.set(this._inputSource.value());
    }
}
