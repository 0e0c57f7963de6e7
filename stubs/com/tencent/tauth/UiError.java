// Stand-in for the QQ Connect SDK's UiError (the SDK is not served): the type IUiListener.onError takes.
// This stand-in never fails a sign-in with an error (it cancels), so it never makes one.
package com.tencent.tauth;

/**
 * Has no fields here, where the QQ Connect SDK's UiError carries errorCode, errorMessage and
 * errorDetail.
 */
public class UiError {
}
