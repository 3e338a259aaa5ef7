/*
 * String constants for request values and the result codes a response is compared against:
 * success, two error codes, failure, a verification code error and a repeat request.
 */
package com.raltelio.mirrors.bean;

public interface Request_Value {
    //终端类型
    String terminal_value = "onebit";
    //平台
    String platform_value = "android";
    String orderType_Like = "like";

    //Result
    String result_ok = "OK";
    //Result
    String result_error_code1 = "1001";
    //Result
    String result_error_code2 = "1002";
    //Result
    String result_fail = "-1";
    //result验证码错误
    String result_verification_code_error = "400001";
    //result再次申请
    String result_again_requests = "403001";

}
