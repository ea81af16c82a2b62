/*
 * Column description with a typed extra payload. toColInfo turns it into a ColInfo whose extra is
 * a string-keyed map, using Spring bean property copying and a fastjson2 round trip.
 */
package com.elrotec.base.core.database.entity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class InnerColInfo<T> extends BaseColInfo{

    private T extra;

    public ColInfo toColInfo(){
       ColInfo colInfo =  new ColInfo();

       BeanUtils.copyProperties(this, colInfo);

       // A null extra leaves ColInfo's default empty map. Otherwise the payload is serialized and
       // parsed as a JSONObject, so an object whose idxGran property is 4 becomes the entry
       // idxGran → 4.
       if(Objects.nonNull(extra)){
           String jsonString = JSON.toJSONString(getExtra());
           colInfo.setExtra(JSON.parseObject(jsonString, JSONObject.class));
       }

       return colInfo;
    }

}
