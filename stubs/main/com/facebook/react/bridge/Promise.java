// Stand-in for React Native's bridge Promise: what the app's bridge module settles.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message, Throwable throwable);
}
