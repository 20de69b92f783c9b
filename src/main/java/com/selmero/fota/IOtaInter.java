/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.selmero.fota;
/**
 * Binder interface for a session. Three calls pass no data, one returns a String, and four hand
 * over callback objects of the other four interfaces as binders. Stub dispatches incoming
 * transactions to a subclass. Proxy marshals calls to a remote IBinder and waits for each reply.
 */
public interface IOtaInter extends android.os.IInterface
{
  /** Default implementation for IOtaInter. */
  public static class Default implements com.selmero.fota.IOtaInter
  {
    /**
     * Every Default registration does nothing with the callback it is given.
     */
    @Override public void registerDeviceInfoCallback(com.selmero.fota.IGetDeviceInfoAidl callback) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getOtaVersion() throws android.os.RemoteException
    {
      // Default returns null here, so a proxy that falls back to an installed Default also yields
      // null from getOtaVersion.
      return null;
    }
    @Override public void registerCheckVersionCallback(com.selmero.fota.ICheckVersionAidl callback) throws android.os.RemoteException
    {
    }
    @Override public void registerDownloadCallback(com.selmero.fota.IDownloadAidl callback) throws android.os.RemoteException
    {
    }
    @Override public void startOta() throws android.os.RemoteException
    {
    }
    @Override public void registerUpdateCallback(com.selmero.fota.IUpdateAidl callback) throws android.os.RemoteException
    {
    }
    @Override public void stopOta() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default has no Binder, so asBinder returns null.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.selmero.fota.IOtaInter
  {
    /**
     * Token that each proxy call writes first and that onTransact checks before reading arguments.
     * Both processes must agree on it.
     */
    private static final java.lang.String DESCRIPTOR = "com.selmero.fota.IOtaInter";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // attachInterface lets asInterface return this object directly to callers in the same
      // process, so no Parcel is used.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.selmero.fota.IOtaInter interface,
     * generating a proxy if needed.
     */
    public static com.selmero.fota.IOtaInter asInterface(android.os.IBinder obj)
    {
      // A null binder yields a null interface instead of a Proxy.
      if ((obj==null)) {
        return null;
      }
      // A non-null local interface appears only when the binder belongs to this process. The
      // instanceof check rejects an object of another type under the same descriptor.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.selmero.fota.IOtaInter))) {
        return ((com.selmero.fota.IOtaInter)iin);
      }
      // A remote binder is wrapped in a new Proxy on each call.
      return new com.selmero.fota.IOtaInter.Stub.Proxy(obj);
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
        case INTERFACE_TRANSACTION:
        {
          // Descriptor queries are answered with the descriptor and no token check.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_registerDeviceInfoCallback:
        {
          data.enforceInterface(descriptor);
          com.selmero.fota.IGetDeviceInfoAidl _arg0;
          // The callback arrives as a binder and is turned back into an IGetDeviceInfoAidl. If the
          // registering client is in another process, this is a Proxy whose calls travel back to
          // that client. A null binder gives null.
          _arg0 = com.selmero.fota.IGetDeviceInfoAidl.Stub.asInterface(data.readStrongBinder());
          this.registerDeviceInfoCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getOtaVersion:
        {
          data.enforceInterface(descriptor);
          // Unlike the other cases, this one returns data: the marker goes first and the String
          // second. Proxy.getOtaVersion reads them in the same order.
          java.lang.String _result = this.getOtaVersion();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_registerCheckVersionCallback:
        {
          data.enforceInterface(descriptor);
          com.selmero.fota.ICheckVersionAidl _arg0;
          // Same handling as the device-info callback: a remote caller's ICheckVersionAidl becomes
          // a Proxy back to it, and a null binder becomes null.
          _arg0 = com.selmero.fota.ICheckVersionAidl.Stub.asInterface(data.readStrongBinder());
          this.registerCheckVersionCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerDownloadCallback:
        {
          data.enforceInterface(descriptor);
          com.selmero.fota.IDownloadAidl _arg0;
          // The IDownloadAidl callback is rebuilt the same way, so calls on it from the
          // implementation run in the process that registered it.
          _arg0 = com.selmero.fota.IDownloadAidl.Stub.asInterface(data.readStrongBinder());
          this.registerDownloadCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startOta:
        {
          data.enforceInterface(descriptor);
          // startOta and stopOta take no arguments. Once the token checks out, the implementation
          // is called directly.
          this.startOta();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerUpdateCallback:
        {
          data.enforceInterface(descriptor);
          com.selmero.fota.IUpdateAidl _arg0;
          // The IUpdateAidl callback follows the same binder-to-interface conversion as the other
          // three registrations.
          _arg0 = com.selmero.fota.IUpdateAidl.Stub.asInterface(data.readStrongBinder());
          this.registerUpdateCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopOta:
        {
          data.enforceInterface(descriptor);
          this.stopOta();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes other than the seven here and INTERFACE_TRANSACTION go to Binder's own handling.
          // For codes it does not recognise it returns false, which the proxy treats as unhandled.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.selmero.fota.IOtaInter
    {
      /**
       * Remote binder all seven calls go through. asBinder returns it, so passing this proxy on
       * passes the same remote object.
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
      @Override public void registerDeviceInfoCallback(com.selmero.fota.IGetDeviceInfoAidl callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the callback's binder is sent. A null callback is sent as a null binder, which
          // the stub side turns back into null.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // Flag 0 blocks until the other side returns. A false result means the receiver did not
          // handle the code, and the installed default, if any, gets the original callback object.
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerDeviceInfoCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerDeviceInfoCallback(callback);
            return;
          }
          // Rethrows an exception recorded in the reply by the remote side, or consumes the
          // success marker.
          _reply.readException();
        }
        finally {
          // Recycling in finally returns both Parcels even on the early return and when an
          // exception is thrown.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getOtaVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        // _result is assigned only after readException succeeds, so a remote exception propagates
        // and no value is returned.
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getOtaVersion, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The fallback's return value is handed back directly. The finally block still
            // recycles both Parcels before the method returns.
            return getDefaultImpl().getOtaVersion();
          }
          _reply.readException();
          // The String must be read before the finally block recycles the reply Parcel.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void registerCheckVersionCallback(com.selmero.fota.ICheckVersionAidl callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the check-version callback's binder, or null, the same way as the device-info
          // registration.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCheckVersionCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerCheckVersionCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerDownloadCallback(com.selmero.fota.IDownloadAidl callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The download callback is sent as a binder too, so the receiving side can call back
          // into this process through it.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerDownloadCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerDownloadCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void startOta() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // startOta sends only the token. An unhandled code goes to the default if one is
          // installed, and otherwise readException is still called.
          boolean _status = mRemote.transact(Stub.TRANSACTION_startOta, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startOta();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerUpdateCallback(com.selmero.fota.IUpdateAidl callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The update callback's binder, or null, follows the token, matching the stub's
          // readStrongBinder.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerUpdateCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerUpdateCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopOta() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // stopOta follows the same token-only pattern as startOta, with the same fallback and
          // reply check.
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopOta, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopOta();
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
       * Fallback shared by every IOtaInter proxy in the process. It is null until setDefaultImpl
       * succeeds.
       */
      public static com.selmero.fota.IOtaInter sDefaultImpl;
    }
    /**
     * Codes count from FIRST_CALL_TRANSACTION, which is 1, in declaration order:
     * registerDeviceInfoCallback is 1 and stopOta is 1 + 6 = 7. Reordering shifts the codes and
     * breaks peers using the old numbering.
     */
    static final int TRANSACTION_registerDeviceInfoCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getOtaVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_registerCheckVersionCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_registerDownloadCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_startOta = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_registerUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_stopOta = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    /**
     * The first non-null impl wins. Any later call, or a call with null, returns false and leaves
     * the stored value unchanged.
     */
    public static boolean setDefaultImpl(com.selmero.fota.IOtaInter impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Returns null until a default has been installed, which is why each proxy method checks for
     * null before using it.
     */
    public static com.selmero.fota.IOtaInter getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void registerDeviceInfoCallback(com.selmero.fota.IGetDeviceInfoAidl callback) throws android.os.RemoteException;
  public java.lang.String getOtaVersion() throws android.os.RemoteException;
  public void registerCheckVersionCallback(com.selmero.fota.ICheckVersionAidl callback) throws android.os.RemoteException;
  public void registerDownloadCallback(com.selmero.fota.IDownloadAidl callback) throws android.os.RemoteException;
  public void startOta() throws android.os.RemoteException;
  public void registerUpdateCallback(com.selmero.fota.IUpdateAidl callback) throws android.os.RemoteException;
  public void stopOta() throws android.os.RemoteException;
}
