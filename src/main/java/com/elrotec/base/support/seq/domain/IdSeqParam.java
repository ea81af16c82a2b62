/*
 * Carries one sequence request. Its two not-blank fields are checked wherever a @Valid parameter
 * is validated, and the defaults give start 0, step 1 and one-digit ids.
 */
package com.elrotec.base.support.seq.domain;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IdSeqParam {

    @NotBlank(message = "唯一标识bizTag不能为空")
    private String bizTag;

    @NotBlank(message = "命名空间bizGroup不能为空")
    private String bizGroup;

    private Integer seqLength = 1;

    private Long start = 0L;

    private Integer step = 1;


    private String remark;

}
