/*
 * Holds the shared string result codes "-1", "0" and "1" plus two Korean failure messages.
 */
package com.pelmera.ybmengloo.parser;

public interface ErrorCode {
    String NOT_WORKING = "-1";
    String IS_FAILED = "0";
    String IS_OK = "1";
    String ERROR_NETWORK = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
    String ERROR_DATA_RECEIVED = "데이터 통신에 실패했습니다.";
}
