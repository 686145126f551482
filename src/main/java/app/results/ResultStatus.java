/*
 * The three states a task result can be in.
 */
package app.results;

public enum ResultStatus {
    LOADING, SUCCESS, ERROR
}
