/*
 * A plain data tree for destination choice, three levels deep. An AreasBean holds ChildrenBeanX
 * entries, and each of those holds ChildrenBean entries. Each level has id, parent_id, name and
 * is_hot, matching the keys in the sample JSON above. The fields are public and have no logic, so
 * whatever fills them sets them directly.
 */
package com.ralterix.taxi.CitySelect.bean;

import java.util.List;

/**
 * 功能：目的地选择的实体
 */

public class AreasBean {

    /**
     * id : 610112
     * parent_id : 610100
     * name : 未央区
     * is_hot : 0
     * children : [{"id":610111,"parent_id":610112,"name":"凤城一路街道办事处","is_hot":0,"children":[{"id":610112,"parent_id":610111,"is_hot":0,"name":"西京医院"}]}]
     */

    public int id;
    public int parent_id;
    public String name;
    public int is_hot;
    public List<ChildrenBeanX> children;

    public static class ChildrenBeanX {
        /**
         * id : 610111
         * parent_id : 610112
         * name : 凤城一路街道办事处
         * is_hot : 0
         * children : [{"id":610112,"parent_id":610111,"is_hot":0,"name":"西京医院"}]
         */

        public int id;
        public int parent_id;
        public String name;
        public int is_hot;
        public List<ChildrenBean> children;

        /**
         * This is the leaf level. It has no children field, so the tree can be no more than three
         * levels deep.
         */
        public static class ChildrenBean {
            /**
             * id : 610112
             * parent_id : 610111
             * is_hot : 0
             * name : 西京医院
             */

            public int id;
            public int parent_id;
            public int is_hot;
            public String name;
        }
    }
}
