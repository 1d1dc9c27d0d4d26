/*
 * Stand-in for the headset's system assistant app, which can't be had here: the base of its
 * Messenger services. It keeps a copy of every message it receives, in order, and answers the
 * client it was given with that client's session.
 */
package com.lorletix.assistant.service.voicesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class MessengerService extends Handler {
  public final List<Message> received = new ArrayList<>();
  protected Messenger client;
  protected String session;

  public MessengerService() {
    super(Looper.getMainLooper());
  }

  public IBinder getBinder() {
    return new Messenger(this).getBinder();
  }

  @Override
  public void handleMessage(Message message) {
    received.add(Message.obtain(message));
    onReceive(message);
  }

  protected void onReceive(Message message) {}

  /** Keeps the sender of the message as the client that replies go to. */
  protected void keepClient(Message message) {
    client = message.replyTo;
    session = message.getData().getString("session");
  }

  protected void reply(int what, Bundle data) {
    data.putString("session", session);
    Message message = Message.obtain(null, what);
    message.setData(data);
    try {
      client.send(message);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }
}
