/*
 * Binder interface in the standard AIDL form for delivering download and upload measurement
 * callbacks across processes. The receiving side subclasses Stub. Its onTransact reads two longs
 * and a double in the order Proxy writes them and dispatches to the matching method. asInterface
 * returns the local object when the binder lives in the same process, and otherwise wraps it in a
 * Proxy that marshals each call into a Parcel and makes a synchronous transact. If the remote side
 * does not handle a transaction, Proxy falls back to a default implementation registered once
 * through setDefaultImpl.
 */
package com.pelnevel.appanalyzer;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface MeasurementListener extends android.os.IInterface {
    /**
     * Default implementation for MeasurementListener.
     */
    public static class Default implements MeasurementListener {
        /**
         * No-op callbacks; asBinder returns null, so this object cannot be passed across a binder.
         */
        @Override
        public void onDownloadMeasurement(long downloadTimestamp, long measurementId, double throughput) throws RemoteException {
        }

        @Override
        public void onUploadMeasurement(long uploadTimestamp, long measurementId, double throughput)
                throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements MeasurementListener {
        private static final java.lang.String DESCRIPTOR = "com.pelnevel.appanalyzer.MeasurementListener";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when it is used
            // inside its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a MeasurementListener interface,
         * generating a proxy if needed.
         */
        public static MeasurementListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match returns the Stub itself, so in-process calls skip Parcel marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof MeasurementListener))) {
                return ((MeasurementListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query with this interface's descriptor
                // string.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onDownloadMeasurement: {
                    // Checks the interface token written by Proxy's writeInterfaceToken; a
                    // mismatch makes the framework throw SecurityException.
                    data.enforceInterface(descriptor);
                    long _arg0;
                    // Reads must follow the write order in Proxy (long, long, double), or the
                    // values land in the wrong parameters.
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.onDownloadMeasurement(_arg0, _arg1, _arg2);
                    // Tells the Proxy's readException that the call completed normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUploadMeasurement: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.onUploadMeasurement(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not recognize.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Both sides must use the same code values; swapping them would route download calls to
         * the upload handler.
         */
        static final int TRANSACTION_onDownloadMeasurement = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onUploadMeasurement = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Sets the default implementation of MeasurementListener.
         */
        public static boolean setDefaultImpl(MeasurementListener impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Proxy.sDefaultImpl != null) {
                // Throws whenever a default is already set, even if impl is null.
                throw new java.lang.IllegalStateException("setDefaultImpl() called twice");
            }
            // A null impl on the first call leaves no default in place and returns false.
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Get the default implementation of MeasurementListener.
         */
        public static MeasurementListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements MeasurementListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDownloadMeasurement(long downloadTimestamp, long throughput, double rtt) throws RemoteException {
                // Both Parcels are recycled in finally, including when transact or readException
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(downloadTimestamp);
                    _data.writeLong(throughput);
                    _data.writeDouble(rtt);
                    // transact with flags 0 is a blocking two-way call; false means the remote did
                    // not handle the code, and in that case the default implementation, if any,
                    // receives the call instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onDownloadMeasurement, _data, _reply, 0);
                    if (!_status && MeasurementListener.Stub.getDefaultImpl() != null) {
                        MeasurementListener.Stub.getDefaultImpl().onDownloadMeasurement(downloadTimestamp, throughput, rtt);
                        return;
                    }
                    // Rethrows on this side any exception the remote wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUploadMeasurement(long timestamp, long throughput, double rtt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(timestamp);
                    _data.writeLong(throughput);
                    _data.writeDouble(rtt);
                    // Same marshalling and fallback as onDownloadMeasurement, using the upload
                    // transaction code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUploadMeasurement, _data, _reply, 0);
                    if (!_status && MeasurementListener.Stub.getDefaultImpl() != null) {
                        MeasurementListener.Stub.getDefaultImpl().onUploadMeasurement(timestamp, throughput, rtt);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Static, so one default serves every Proxy in the process; it is set through
             * Stub.setDefaultImpl.
             */
            public static MeasurementListener sDefaultImpl;
        }
    }

    /**
     * Implementations receive the arguments in the order Proxy writes them: long, long, double.
     */
    void onDownloadMeasurement(long downloadTimestamp, long throughput, double rtt) throws android.os.RemoteException;

    void onUploadMeasurement(long uploadTimestamp, long throughput, double rtt) throws android.os.RemoteException;
}
