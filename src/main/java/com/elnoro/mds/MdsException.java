/*
 * Unchecked exception for library errors; from returns an MdsException as it is and wraps any
 * other Throwable as its cause, so an MdsException is not wrapped twice.
 */
package com.elnoro.mds;

@SuppressWarnings("WeakerAccess")
public final class MdsException extends RuntimeException {

  public MdsException(String error){
    super(error);
  }

  public MdsException(String error, Throwable cause){
    super(error, cause);
  }

  public MdsException(Throwable cause){
    super(cause);
  }

  public static MdsException from(Throwable throwable) {
      if (throwable instanceof MdsException) {
        return (MdsException) throwable;
      } else {
        return new MdsException(throwable);
      }
  }
}
