package com.elrotec.base.support.connect;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where and how to connect; the client picks the connector.
 */
@Data
@Accessors(chain = true)
public class ConnectParam {

    @NotNull(message = "连接客户端client不能为空")
    private ConnectClient client;

    @NotBlank(message = "连接地址url不能为空")
    private String url;

    private String username;

    private String password;
}
