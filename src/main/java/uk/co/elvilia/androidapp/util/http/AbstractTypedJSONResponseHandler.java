package uk.co.elvilia.androidapp.util.http;

/**
 * A JSON response handler with a typed result; the result stays null until the handler sets it.
 */
public abstract class AbstractTypedJSONResponseHandler<T> extends AbstractJSONResponseHandler implements TypedResponseHandler<T> {

    /**
     * This is never reset, so a later response that sets nothing leaves the earlier result in
     * place.
     */
    private T result = null;

    protected void setResult(final T result) {
        this.result = result;
    }

    @Override
    public T getResult() {
        return result;
    }
}
