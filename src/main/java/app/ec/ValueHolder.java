package app.ec;

import app.soap.response.ErrorResponse;

public abstract class ValueHolder
{
    public final Object value;

    public ValueHolder(Object value)
    {
        this.value = value;
    }

    public final boolean isNull()
    {
        // The cast comes before the comparison, so a non-null value of another type throws.
        return ((ErrorResponse) this.value) == null;
    }
}
