/*
 * Describes a table to be created: its name, columns, generated columns, storage engine type and
 * optional properties. The builder creates both lists up front so that `addCol` and `generate` can
 * append at once. It creates the property map only when a property is first set. `build()` rejects
 * a blank table name or an empty column list and returns the builder's own instance, so any
 * builder call made after `build()` still changes the returned object.
 */
package com.elrotec.base.core.database.entity;

import com.elrotec.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TableParam {
    @NonNull List<ColInfo> cols;
    String storeEngineType;
    List<GeneratedCol> generatedCols;
    @NonNull private String tableName;
    /**
     * Null means no property has been set; `getTableProps()` wraps it rather than exposing null.
     */
    private Map<String,Object> tableProps = null;

    /**
     * Lombok generates no getter of its own because this one exists, so callers get
     * `Optional.empty()` until a property is set.
     */
    public Optional<Map<String, Object>> getTableProps() {
        return Optional.ofNullable(tableProps);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final TableParam newParam;
        public Builder() {
            newParam = new TableParam();
            // Starting with empty lists lets `addCol` and `generate` append without a null check.
            newParam.cols = new ArrayList<>();
            newParam.generatedCols = new ArrayList<>();
        }
        public Builder tableName(String val){
            this.newParam.tableName = val;
            return this;
        }
        public Builder setProp(String key,String val){
            if(this.newParam.tableProps==null){
                this.newParam.tableProps = new HashMap<>();
            }
            this.newParam.tableProps.put(key,val);
            return this;
        }
        /**
         * A null map adds nothing but still creates the property map. For example,
         * `setProps(null)` on a fresh builder makes `getTableProps()` return a present, empty map
         * instead of empty.
         */
        public Builder setProps(Map<String,?> map){
            if(this.newParam.tableProps==null){
                this.newParam.tableProps = new HashMap<>();
            }
            this.newParam.tableProps.putAll(Optional.ofNullable(map).orElse(Map.of()));
            return this;
        }
        public Builder storeEngineType(String val){
            this.newParam.storeEngineType = val;
            return this;
        }
        /**
         * Replaces the list that `generate` appends to, so later `generate` calls add to the list
         * set here.
         */
        public Builder generatedCols(List<GeneratedCol> val){
            this.newParam.generatedCols = StringUtils.nvl(val,new ArrayList<>());
            return this;
        }
        /**
         * Appends to whichever list is current: the initial one, or the one given to
         * `generatedCols`.
         */
        public Builder generate(GeneratedCol col){
            this.newParam.generatedCols.add(col);
            return this;
        }
        public Builder generate(String colName, GeneratedColTypes type){
            return generate(new GeneratedCol(colName,type));
        }
        /**
         * Replaces the list that `addCol` appends to, so later `addCol` calls add to the list set
         * here.
         */
        public Builder cols(List<ColInfo> val){
            this.newParam.cols = StringUtils.nvl(val,new ArrayList<>());
            return this;
        }
        public Builder addCol(ColInfo col){
            this.newParam.cols.add(col);
            return this;
        }
        /**
         * The table name is checked first. For example, `builder().addCol(c).build()` fails on the
         * missing name, while `builder().tableName("t").build()` fails on the empty column list.
         */
        public TableParam build(){
            if(StringUtils.isBlank(this.newParam.tableName)){
                throw new IllegalArgumentException("建表信息无表名");
            }
            if(this.newParam.cols.isEmpty()){
                throw new IllegalArgumentException("建表信息-列为空");
            }
            return this.newParam;
        }
    }
}
