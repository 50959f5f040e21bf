package com.obvonix.whatsapp.recover.listener;

/**
 * Receives what RecoverApplication delivers: events through sendEvent and actions through
 * sendAction. Each listener implements the one it handles.
 */
public interface RefreshListener {

    default void onRefresh(String action) {
    }

    default void updateDeleteButton(String action) {
    }
}
