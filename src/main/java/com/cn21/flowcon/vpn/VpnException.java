package com.cn21.flowcon.vpn;

/**
 * vpn服务异常类
 *
 */
public class VpnException extends Exception {

    /**
     * 错误编码
     */
    private String code;

    /**
     * @param code vpn服务异常编码，服务日志错误类型
     * @param e  原异常
     */
    public VpnException(String code, Throwable e) {
        // The original error is kept as the cause; code classifies it for the service log.
        super(e);
        this.code = code;
    }
}
