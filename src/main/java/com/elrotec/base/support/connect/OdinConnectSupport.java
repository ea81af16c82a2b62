/*
 * Contract for each connector kind: test whether the source described by `ConnectParam` can be
 * reached, raising `OdinServiceException` on failure.
 */
package com.elrotec.base.support.connect;

import com.elrotec.base.common.exception.OdinServiceException;

import javax.validation.Valid;

public interface OdinConnectSupport {

    boolean testConnect(@Valid ConnectParam param) throws OdinServiceException;

}
