/*
 * Single-method callback that takes one CallbackResult and can be written as a lambda.
 */
package core.callback;

@FunctionalInterface
public interface ResultCallback2 {
    void accept(CallbackResult result);
}
