/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.selmero.fota;
/**
 * Binder interface with five calls: three take no arguments and two take one int each. Stub
 * dispatches incoming transactions by code to a subclass. Proxy sends each call as a Parcel
 * through the remote IBinder and waits for the reply.
 */
public interface IDownloadAidl extends android.os.IInterface
{
  /** Default implementation for IDownloadAidl. */
  public static class Default implements com.selmero.fota.IDownloadAidl
  {
    /**
     * Every Default method does nothing, so a caller that falls back to Default silently drops the
     * call. Default can be installed with setDefaultImpl.
     */
    @Override public void start() throws android.os.RemoteException
    {
    }
    @Override public void cancel() throws android.os.RemoteException
    {
    }
    @Override public void setPriority(int progress) throws android.os.RemoteException
    {
    }
    @Override public void setSpeedLimit(int errorCode) throws android.os.RemoteException
    {
    }
    @Override public void pause() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default has no Binder behind it, so asBinder returns null. Code that parcels it as a
      // binder would pass null.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.selmero.fota.IDownloadAidl
  {
    /**
     * The token that every proxy call writes first and that onTransact verifies before reading
     * arguments. A peer using a different string fails enforceInterface.
     */
    private static final java.lang.String DESCRIPTOR = "com.selmero.fota.IDownloadAidl";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching this object under DESCRIPTOR is what lets asInterface return it directly to
      // callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.selmero.fota.IDownloadAidl interface,
     * generating a proxy if needed.
     */
    public static com.selmero.fota.IDownloadAidl asInterface(android.os.IBinder obj)
    {
      // asInterface maps a null binder to null, so callers must check the result before calling
      // through it.
      if ((obj==null)) {
        return null;
      }
      // A non-null result means the binder is a Stub in this process, and calls then run directly
      // on it with no Parcel involved.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.selmero.fota.IDownloadAidl))) {
        return ((com.selmero.fota.IDownloadAidl)iin);
      }
      // A binder from another process is wrapped in a new Proxy that marshals each call.
      return new com.selmero.fota.IDownloadAidl.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Descriptor queries are answered before any token check, since they carry no token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_start:
        {
          // Each case first checks the token, so a caller built for another interface gets a
          // SecurityException instead of a misrouted call.
          data.enforceInterface(descriptor);
          this.start();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_cancel:
        {
          data.enforceInterface(descriptor);
          this.cancel();
          // Writing the success marker only after cancel returns means the proxy's readException
          // sees it only when the call completed normally.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setPriority:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // The single int argument follows directly after the token, matching the order the proxy
          // wrote them.
          _arg0 = data.readInt();
          this.setPriority(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setSpeedLimit:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // setSpeedLimit reads its int in the same position that setPriority does, since both
          // calls send exactly one int after the token.
          _arg0 = data.readInt();
          this.setSpeedLimit(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_pause:
        {
          data.enforceInterface(descriptor);
          this.pause();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes outside the five here and INTERFACE_TRANSACTION go to Binder's own handling. For
          // codes it does not recognise it returns false, and the proxy then sees an unhandled
          // transaction.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.selmero.fota.IDownloadAidl
    {
      /**
       * Remote binder that every call of this proxy is sent through. It is also what asBinder
       * returns, so re-parcelling a proxy passes the original binder along.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void start() throws android.os.RemoteException
      {
        // A fresh request and reply Parcel is taken from the pool for each call and returned in
        // finally.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flag 0 makes the call wait for the other side to finish. A false result means the
          // receiver did not handle TRANSACTION_start.
          boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
          // The installed default is called only for an unhandled transaction. If no default is
          // set, the code goes on to read the reply.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().start();
            return;
          }
          // Rethrows an exception the remote side wrote into the reply, or consumes the success
          // marker.
          _reply.readException();
        }
        finally {
          // Recycling in finally returns both Parcels on every exit path, including the early
          // return through the default and a thrown exception.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void cancel() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().cancel();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setPriority(int progress) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The int is written after the token, the order the stub's onTransact reads it back in.
          _data.writeInt(progress);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setPriority, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setPriority(progress);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setSpeedLimit(int errorCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Any int is passed through unchanged, with no range check on this side.
          _data.writeInt(errorCode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setSpeedLimit, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setSpeedLimit(errorCode);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void pause() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // pause sends only the token, like start and cancel, and has the same fallback and reply
          // handling.
          boolean _status = mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().pause();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Fallback shared by every proxy of this interface in the process. It stays null until
       * setDefaultImpl succeeds.
       */
      public static com.selmero.fota.IDownloadAidl sDefaultImpl;
    }
    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION, which is 1, so start is 1 and
     * pause is 1 + 4 = 5. Inserting or reordering a call shifts later codes and breaks a peer that
     * still uses the old numbers.
     */
    static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setPriority = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setSpeedLimit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    /**
     * Only the first non-null impl is stored. Later calls, or a call with null, return false and
     * change nothing.
     */
    public static boolean setDefaultImpl(com.selmero.fota.IDownloadAidl impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.selmero.fota.IDownloadAidl getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * These five methods are what Stub subclasses implement, and what Proxy and Default implement
   * for callers.
   */
  public void start() throws android.os.RemoteException;
  public void cancel() throws android.os.RemoteException;
  public void setPriority(int progress) throws android.os.RemoteException;
  public void setSpeedLimit(int errorCode) throws android.os.RemoteException;
  public void pause() throws android.os.RemoteException;
}
