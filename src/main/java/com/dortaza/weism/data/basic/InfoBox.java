package com.dortaza.weism.data.basic;

/**
 * A box of the current user's mails, refers or messages, with an unread count.
 */
public interface InfoBox {
	public interface ActionListener {
		void onSetReadAllDone(Status status, BaseInfoBox box);
	}

	int unreads();

	void setUnreads(int unreads);

	// Returns false when the box can't mark its items read; the listener is then not called.
	boolean readAll(ActionListener listener);
}
