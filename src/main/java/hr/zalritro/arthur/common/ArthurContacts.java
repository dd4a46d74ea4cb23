package hr.zalritro.arthur.common;

import android.content.Context;

/**
 * The contacts collector the engine asks for (Callback.createContactsCollector). No Java code
 * calls anything on it but its constructor, so it holds nothing more.
 */
public class ArthurContacts {
    public ArthurContacts(Context context) {
    }
}
