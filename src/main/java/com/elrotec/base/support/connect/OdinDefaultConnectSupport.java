/*
 * Spring service that acts as the single entry point for connection tests. It reads the connector
 * class from the parameter's client, creates a new instance of it, and delegates the test to it.
 * `@Validated` lets Spring check the `@Valid` parameter when the call goes through the bean proxy.
 */
package com.elrotec.base.support.connect;

import com.elrotec.base.common.exception.OdinServiceException;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class OdinDefaultConnectSupport implements OdinConnectSupport {

    private static final Logger log = LoggerFactory.getLogger(OdinDefaultConnectSupport.class);

    @Override
    public boolean testConnect(@Valid ConnectParam param) throws OdinServiceException {
        try {
            // A new connector is built for every call, so no state carries over between tests. The
            // class needs an accessible no-arg constructor.
            OdinConnectSupport odinConnectSupport = param.getClient().getConnector().getDeclaredConstructor().newInstance();
            return odinConnectSupport.testConnect(param);
        } catch (ReflectiveOperationException e) {
            log.error("初始化连接器失败，请检查连接器驱动类是否正确", e);
            throw new OdinServiceException("初始化连接器失败，请检查连接器驱动类是否正确", e);
        }
    }

}
