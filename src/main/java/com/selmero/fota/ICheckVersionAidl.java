/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.selmero.fota;
/**
 * Binder interface with two calls, one carrying a NewVersionInfo that may be null and one carrying
 * an int. Stub receives incoming transactions and dispatches them to a subclass. Proxy turns each
 * call into a Parcel sent over an IBinder.
 */
public interface ICheckVersionAidl extends android.os.IInterface
{
  /** Default implementation for ICheckVersionAidl. */
  public static class Default implements com.selmero.fota.ICheckVersionAidl
  {
    /**
     * Default implements every call as a no-op. It can be installed with Stub.setDefaultImpl as
     * the fallback that proxies use when the remote side does not handle a transaction code.
     */
    @Override public void notifyNewVersion(com.selmero.fota.data.remote.NewVersionInfo info) throws android.os.RemoteException
    {
    }
    @Override public void notifyCheckResult(int errorCode) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default is not backed by any Binder object, so code that calls asBinder on it must cope
      // with null.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.selmero.fota.ICheckVersionAidl
  {
    /**
     * Every proxy call writes this string as its interface token, and onTransact checks it with
     * enforceInterface, so both processes must use the same descriptor.
     */
    private static final java.lang.String DESCRIPTOR = "com.selmero.fota.ICheckVersionAidl";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR makes queryLocalInterface on it return this
      // object. That lets asInterface hand back the object itself instead of a Proxy when caller
      // and implementation share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.selmero.fota.ICheckVersionAidl interface,
     * generating a proxy if needed.
     */
    public static com.selmero.fota.ICheckVersionAidl asInterface(android.os.IBinder obj)
    {
      // A null binder, for example one read from a Parcel where the sender wrote null, maps to a
      // null interface instead of a Proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // queryLocalInterface finds an object only when the binder lives in this process. The
      // instanceof check rejects another type that was attached under the same descriptor.
      if (((iin!=null)&&(iin instanceof com.selmero.fota.ICheckVersionAidl))) {
        return ((com.selmero.fota.ICheckVersionAidl)iin);
      }
      // A remote binder gets a new Proxy on each call of asInterface, so two results for the same
      // binder are not the same object.
      return new com.selmero.fota.ICheckVersionAidl.Stub.Proxy(obj);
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
        // Answers a descriptor query with the descriptor string without checking any token, since
        // the query carries no arguments.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_notifyNewVersion:
        {
          // enforceInterface reads the token the proxy wrote first and throws a SecurityException
          // on a mismatch, before any argument is read.
          data.enforceInterface(descriptor);
          com.selmero.fota.data.remote.NewVersionInfo _arg0;
          // The leading int is the proxy's null marker: 0 gives null, and any other value means a
          // parcelled NewVersionInfo follows and is rebuilt through its CREATOR.
          if ((0!=data.readInt())) {
            _arg0 = com.selmero.fota.data.remote.NewVersionInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.notifyNewVersion(_arg0);
          // Marking success in the reply lets the proxy's readException return without throwing.
          // It is written only after notifyNewVersion returns.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_notifyCheckResult:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // The int is read back in the same position the proxy wrote it, right after the
          // interface token.
          _arg0 = data.readInt();
          this.notifyCheckResult(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes go to Binder's own handling, which returns false for codes it does not
          // recognise. The calling proxy then sees transact return false.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.selmero.fota.ICheckVersionAidl
    {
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
      @Override public void notifyNewVersion(com.selmero.fota.data.remote.NewVersionInfo info) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((info!=null)) {
            _data.writeInt(1);
            info.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 make this a two-way call that waits for the reply. transact returns false when
          // the receiving side did not handle the code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyNewVersion, _data, _reply, 0);
          // The fallback runs only when the transaction was not handled and a default is
          // installed. Otherwise the reply is checked even if transact returned false.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyNewVersion(info);
            return;
          }
          // readException rethrows an exception the remote side recorded, or consumes the success
          // marker written by writeNoException.
          _reply.readException();
        }
        finally {
          // Both Parcels go back to the pool in finally, so this also happens on the early return
          // through the default and when readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void notifyCheckResult(int errorCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(errorCode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyCheckResult, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyCheckResult(errorCode);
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
       * One fallback is shared by every proxy of this interface in the process. It is set through
       * Stub.setDefaultImpl and read through getDefaultImpl.
       */
      public static com.selmero.fota.ICheckVersionAidl sDefaultImpl;
    }
    /**
     * Codes count up from FIRST_CALL_TRANSACTION, which is 1, in declaration order, giving 1 for
     * notifyNewVersion and 2 for notifyCheckResult. Both processes must agree on these numbers.
     */
    static final int TRANSACTION_notifyNewVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_notifyCheckResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(com.selmero.fota.ICheckVersionAidl impl) {
      // The fallback can be set only once and never to null. A second call, or a call with null,
      // returns false and leaves the first value in place.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.selmero.fota.ICheckVersionAidl getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void notifyNewVersion(com.selmero.fota.data.remote.NewVersionInfo info) throws android.os.RemoteException;
  public void notifyCheckResult(int errorCode) throws android.os.RemoteException;
}
