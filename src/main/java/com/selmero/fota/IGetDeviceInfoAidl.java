/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.selmero.fota;
/**
 * Binder interface with one call that delivers a DeviceAidlInfo, which may be null. Stub unpacks
 * incoming transactions for a subclass, and Proxy packs outgoing calls into Parcels for the remote
 * IBinder.
 */
public interface IGetDeviceInfoAidl extends android.os.IInterface
{
  /** Default implementation for IGetDeviceInfoAidl. */
  public static class Default implements com.selmero.fota.IGetDeviceInfoAidl
  {
    /**
     * No-op implementation. Installed through setDefaultImpl, it receives calls the remote side
     * did not handle and ignores them.
     */
    @Override public void reportDeviceInfo(com.selmero.fota.data.local.DeviceAidlInfo info) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default is not tied to any Binder, so asBinder returns null.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.selmero.fota.IGetDeviceInfoAidl
  {
    /**
     * Token written by Proxy.reportDeviceInfo and checked by enforceInterface. Both processes must
     * use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.selmero.fota.IGetDeviceInfoAidl";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // attachInterface makes queryLocalInterface on this object return itself, so in-process
      // callers get the object directly from asInterface.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.selmero.fota.IGetDeviceInfoAidl interface,
     * generating a proxy if needed.
     */
    public static com.selmero.fota.IGetDeviceInfoAidl asInterface(android.os.IBinder obj)
    {
      // A null binder, for example a callback sent as null, becomes a null interface.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A local object registered under DESCRIPTOR is used directly only if it really implements
      // this interface.
      if (((iin!=null)&&(iin instanceof com.selmero.fota.IGetDeviceInfoAidl))) {
        return ((com.selmero.fota.IGetDeviceInfoAidl)iin);
      }
      // Otherwise calls are marshalled across processes through a new Proxy.
      return new com.selmero.fota.IGetDeviceInfoAidl.Stub.Proxy(obj);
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
          // Replies to a descriptor query without a token check, since the query carries no token.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_reportDeviceInfo:
        {
          // enforceInterface throws a SecurityException if the first value is not this interface's
          // token, before the argument is touched.
          data.enforceInterface(descriptor);
          com.selmero.fota.data.local.DeviceAidlInfo _arg0;
          // A marker of 0 gives null. Any other value means a DeviceAidlInfo follows and is
          // rebuilt by its CREATOR, which must read exactly what writeToParcel wrote.
          if ((0!=data.readInt())) {
            _arg0 = com.selmero.fota.data.local.DeviceAidlInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.reportDeviceInfo(_arg0);
          // The success marker is written only after reportDeviceInfo returns, and the proxy's
          // readException consumes it.
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Any other code goes to Binder's own handling, which returns false for codes it does
          // not recognise. The proxy then sees an unhandled transaction.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.selmero.fota.IGetDeviceInfoAidl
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
      @Override public void reportDeviceInfo(com.selmero.fota.data.local.DeviceAidlInfo info) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes 1 followed by the parcelled object, or 0 alone for null. The stub reads the
          // same layout back.
          if ((info!=null)) {
            _data.writeInt(1);
            info.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flag 0 waits for the remote call to finish. A false result means the receiver did not
          // handle this code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_reportDeviceInfo, _data, _reply, 0);
          // Only an unhandled transaction with an installed default goes to the default. Every
          // other case reads the reply, and readException rethrows any exception the remote side
          // recorded.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().reportDeviceInfo(info);
            return;
          }
          _reply.readException();
        }
        finally {
          // Both Parcels are recycled on every exit, including the early return and a thrown
          // exception.
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.selmero.fota.IGetDeviceInfoAidl sDefaultImpl;
    }
    /**
     * The only code is FIRST_CALL_TRANSACTION, which is 1. The receiving side must use the same
     * value.
     */
    static final int TRANSACTION_reportDeviceInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.selmero.fota.IGetDeviceInfoAidl impl) {
      // Stores the fallback only if none is set and impl is non-null, returning false otherwise.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.selmero.fota.IGetDeviceInfoAidl getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void reportDeviceInfo(com.selmero.fota.data.local.DeviceAidlInfo info) throws android.os.RemoteException;
}
