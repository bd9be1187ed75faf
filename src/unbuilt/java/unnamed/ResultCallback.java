/*
 * Abstract callback; subclasses receive a ResultData through onResult.
 */
package unnamed;

public abstract class ResultCallback {
    public ResultCallback() {
    }

    public abstract void onResult(ResultData resultData);
}
