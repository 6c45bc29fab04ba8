package app.ec;

public abstract class ValueHolder
{
    public final Object value;

    public ValueHolder(Object value)
    {
        this.value = value;
    }

    public final boolean isNull()
    {
        // Compares the held value directly, so a value of any type is accepted.
        return this.value == null;
    }
}
