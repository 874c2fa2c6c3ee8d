package com.bralevo.core.messages.api;

/**
 * A server message whose payload travels under "data".
 */
public abstract class DataResponseMessage<T> extends ResponseMessage {
    private T data;

    protected DataResponseMessage(Integer id) {
        super(id);
    }

    protected DataResponseMessage(Integer id, T data) {
        super(id);
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Prints the payload through its own toString, so whatever that shows appears wherever the
        // message is printed.
        return getClass().getSimpleName() + " [data=" + data + ", " + super.toString() + "]";
    }
}
