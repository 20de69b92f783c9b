/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.selmero.fota;
/**
 * Binder interface with three calls: two pass one int and one passes nothing. Stub dispatches
 * incoming transactions to a subclass, and Proxy sends calls through a remote IBinder and waits
 * for each reply.
 */
public interface IUpdateAidl extends android.os.IInterface
{
  /** Default implementation for IUpdateAidl. */
  public static class Default implements com.selmero.fota.IUpdateAidl
  {
    /**
     * Default ignores every call. Installed with setDefaultImpl, it absorbs calls the remote side
     * did not handle.
     */
    @Override public void setUpdateType(int progress) throws android.os.RemoteException
    {
    }
    @Override public void notifySuccess() throws android.os.RemoteException
    {
    }
    @Override public void setUpdateMode(int errorCode) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default has no Binder object, so asBinder returns null.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.selmero.fota.IUpdateAidl
  {
    /**
     * Token written first by every proxy call and verified by enforceInterface on the receiving
     * side. Both sides must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.selmero.fota.IUpdateAidl";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching under DESCRIPTOR lets asInterface return this object itself to callers in the
      // same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.selmero.fota.IUpdateAidl interface,
     * generating a proxy if needed.
     */
    public static com.selmero.fota.IUpdateAidl asInterface(android.os.IBinder obj)
    {
      // A null binder yields null, so the result must be checked before use.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A local object found under DESCRIPTOR is used only if it implements IUpdateAidl.
      if (((iin!=null)&&(iin instanceof com.selmero.fota.IUpdateAidl))) {
        return ((com.selmero.fota.IUpdateAidl)iin);
      }
      // Binders from another process get a new Proxy that marshals each call.
      return new com.selmero.fota.IUpdateAidl.Stub.Proxy(obj);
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
          // A descriptor query gets the descriptor back without a token check.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_setUpdateType:
        {
          // enforceInterface throws a SecurityException on a wrong token before the int argument
          // is read.
          data.enforceInterface(descriptor);
          int _arg0;
          // The int sits directly after the token, where Proxy.setUpdateType wrote it.
          _arg0 = data.readInt();
          this.setUpdateType(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_notifySuccess:
        {
          data.enforceInterface(descriptor);
          // notifySuccess carries no argument, so only the token is checked before the call.
          this.notifySuccess();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setUpdateMode:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // setUpdateMode reads its single int in the same position as setUpdateType.
          _arg0 = data.readInt();
          this.setUpdateMode(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes other than the three here and INTERFACE_TRANSACTION go to Binder's own handling,
          // which returns false for codes it does not recognise.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.selmero.fota.IUpdateAidl
    {
      /**
       * Remote binder all three calls are sent through, and the value asBinder returns.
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
      @Override public void setUpdateType(int progress) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The int is written unchanged after the token. The stub reads it back in that order.
          _data.writeInt(progress);
          // Flag 0 waits for the remote call. A false result means the code was not handled, and
          // an installed default is called instead.
          boolean _status = mRemote.transact(Stub.TRANSACTION_setUpdateType, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setUpdateType(progress);
            return;
          }
          // Rethrows any exception the remote side recorded, or consumes the success marker.
          _reply.readException();
        }
        finally {
          // Both Parcels go back to the pool on every exit, including the early return and a
          // thrown exception.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void notifySuccess() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // notifySuccess sends only the token and follows the same fallback and reply check as
          // the other calls.
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifySuccess, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifySuccess();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setUpdateMode(int errorCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The int is passed through with no range check on this side.
          _data.writeInt(errorCode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setUpdateMode, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setUpdateMode(errorCode);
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
       * One fallback shared by every IUpdateAidl proxy in the process. It stays null until
       * setDefaultImpl succeeds.
       */
      public static com.selmero.fota.IUpdateAidl sDefaultImpl;
    }
    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION, which is 1: setUpdateType 1,
     * notifySuccess 2, setUpdateMode 3. Both processes must use the same numbering.
     */
    static final int TRANSACTION_setUpdateType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_notifySuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setUpdateMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static boolean setDefaultImpl(com.selmero.fota.IUpdateAidl impl) {
      // Stores impl only if no default is set yet and impl is non-null. For example, after one
      // success a second call returns false.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Returns null until setDefaultImpl succeeds, which is why each proxy method checks before
     * calling it.
     */
    public static com.selmero.fota.IUpdateAidl getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void setUpdateType(int progress) throws android.os.RemoteException;
  public void notifySuccess() throws android.os.RemoteException;
  public void setUpdateMode(int errorCode) throws android.os.RemoteException;
}
