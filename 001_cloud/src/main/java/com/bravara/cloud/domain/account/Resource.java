/*
 * JPA entity for one row of sy_res: a menu or resource entry with display flags, a parent ID and
 * an ordering number. It links to roles through the sy_role_res join table and owns ordered lists
 * of ResourceColumn and ResourceButton rows. The children list is not stored; it is an in-memory
 * tree slot for callers to fill. Instances come from the no-arg constructor (as JPA needs), from
 * setters, or from ResourceBuilder, whose build() passes id and audit values to the all-args
 * constructor.
 */
package com.bravara.cloud.domain.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bravara.cloud.domain.BaseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@DynamicUpdate
@Table(name = "sy_res")
public class Resource extends BaseEntity {
    /**
     * Fixed ID for Java serialization; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -4096569750361322654L;
    /**
     * 资源编码
     */
    @Column
    private String sn;
    /**
     * 资源名称
     */
    @Column
    private String name;
    /**
     * 资源字典
     */
    @Column
    private String code;
    /**
     * 资源地址
     */
    @Column
    private String url;
    /**
     * 资源图标
     */
    @Column
    private String icon;
    /**
     * 排序
     */
    @Column
    private Integer location;
    /**
     * 是否开启使用
     */
    @Column
    @ColumnDefault("true")
    private boolean enabled = true;
    /**
     * 资源描述
     */
    @Column
    private String descript;
    /**
     * 有子节点
     */
    @Column
    @ColumnDefault("false")
    private boolean hasChildren = false;
    /**
     * 上级
     */
    @Column
    private String parentId;
    /**
     * Beta版本
     */
    @Column
    @ColumnDefault("false")
    private boolean beta = false;
    /**
     * 是否显示(菜单)
     */
    @Column
    @ColumnDefault("true")
    private boolean display = true;
    /**
     * 是否内外链(菜单)
     */
    @Column
    @ColumnDefault("false")
    private boolean newWindow = false;
    /**
     * 角色
     */
    @JsonIgnoreProperties(value = {"resources", "userRoles"}, allowSetters = true)
    @BatchSize(size = 30)
    @Fetch(value = FetchMode.SELECT)
    @ManyToMany(cascade = CascadeType.REFRESH)
    @JoinTable(name = "sy_role_res",
            joinColumns = {@JoinColumn(name = "res_id")},
            inverseJoinColumns = {@JoinColumn(name = "role_id")})
    private List<Role> roles = new ArrayList<>();
    /**
     * 下拉多选
     */
    @JsonIgnoreProperties(value = "resource", allowSetters = true)
    @BatchSize(size = 30)
    @Fetch(value = FetchMode.SELECT)
    @OneToMany(mappedBy = "resource", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("location asc ")
    private List<ResourceColumn> columns = new ArrayList<>();
    /**
     * 按钮菜单
     */
    @JsonIgnoreProperties(value = "resource", allowSetters = true)
    @BatchSize(size = 30)
    @Fetch(value = FetchMode.SELECT)
    @OneToMany(mappedBy = "resource", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("location asc ")
    private List<ResourceButton> buttons = new ArrayList<>();
    /**
     * 子节点(无实体对应)
     */
    @Transient
    private List<Resource> children = new ArrayList<>();

    /**
     * All-args constructor used by ResourceBuilder.build(). Lists are stored as given, not copied,
     * and a null list stays null.
     */
    public Resource(String id,
                    String createdBy,
                    Date createdDate,
                    String lastModifiedBy,
                    Date lastModifiedDate,
                    String sn,
                    String name,
                    String code,
                    String url,
                    String icon,
                    Integer location,
                    boolean enabled,
                    String descript,
                    boolean hasChildren,
                    String parentId,
                    boolean beta,
                    boolean display,
                    boolean newWindow,
                    List<Role> roles,
                    List<ResourceColumn> columns,
                    List<ResourceButton> buttons,
                    List<Resource> children) {
        // The four audit values go to the BaseEntity constructor; id is then set directly on the
        // inherited field.
        super(createdBy, createdDate, lastModifiedBy, lastModifiedDate);
        this.id = id;
        this.sn = sn;
        this.name = name;
        this.code = code;
        this.url = url;
        this.icon = icon;
        this.location = location;
        this.enabled = enabled;
        this.descript = descript;
        this.hasChildren = hasChildren;
        this.parentId = parentId;
        this.beta = beta;
        this.display = display;
        this.newWindow = newWindow;
        // roles cascades only on REFRESH, so persisting this entity does not save new Role
        // objects; each listed Role must already be persistent.
        this.roles = roles;
        // columns and buttons are mapped by the child's resource field, so each child must point
        // back to this Resource for its foreign key to be written. Cascade ALL with orphanRemoval
        // deletes a child row once it leaves the list.
        this.columns = columns;
        this.buttons = buttons;
        this.children = children;
    }

    /**
     * The builder's defaults match the field initializers, so builder().build() starts with the
     * same flags and empty lists as new Resource(), plus id and audit values that stay null unless
     * given.
     */
    public static ResourceBuilder builder() {
        return new ResourceBuilder();
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLocation(Integer location) {
        this.location = location;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public void setNewWindow(boolean newWindow) {
        this.newWindow = newWindow;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    /**
     * On a managed entity, keep the same list and change its contents. Hibernate tracks
     * orphanRemoval collections by instance, and swapping the loaded list for a new one can fail
     * the flush with an all-delete-orphan error.
     */
    public void setColumns(List<ResourceColumn> columns) {
        this.columns = columns;
    }

    public void setButtons(List<ResourceButton> buttons) {
        this.buttons = buttons;
    }

    /**
     * Changes only the in-memory tree; nothing is written for children.
     */
    public void setChildren(List<Resource> children) {
        this.children = children;
    }

    public String getSn() {
        return this.sn;
    }

    public String getName() {
        return this.name;
    }

    public String getCode() {
        return this.code;
    }

    public String getUrl() {
        return this.url;
    }

    public String getIcon() {
        return this.icon;
    }

    /**
     * Nullable ordering number for this resource. Columns and buttons are ordered on load by their
     * own location column.
     */
    public Integer getLocation() {
        return this.location;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getDescript() {
        return this.descript;
    }

    /**
     * A stored flag, separate from the transient children list; nothing in this class keeps the
     * two in step. The is-prefix exposes it as the bean property hasChildren.
     */
    public boolean isHasChildren() {
        return this.hasChildren;
    }

    public String getParentId() {
        return this.parentId;
    }

    public boolean isBeta() {
        return this.beta;
    }

    public boolean isDisplay() {
        return this.display;
    }

    public boolean isNewWindow() {
        return this.newWindow;
    }

    public List<Role> getRoles() {
        return this.roles;
    }

    public List<ResourceColumn> getColumns() {
        return this.columns;
    }

    public List<ResourceButton> getButtons() {
        return this.buttons;
    }

    /**
     * On a loaded entity this starts as the empty list from the field initializer, since the field
     * is not mapped.
     */
    public List<Resource> getChildren() {
        return this.children;
    }

    /**
     * No-arg constructor for JPA and frameworks; it keeps the field initializer defaults.
     */
    public Resource() {
    }

    /**
     * Unlike the public all-args constructor, this one sets neither id nor audit values; the
     * superclass no-arg constructor runs implicitly.
     */
    protected Resource(String sn,
                       String name,
                       String code,
                       String url,
                       String icon,
                       Integer location,
                       boolean enabled,
                       String descript,
                       boolean hasChildren,
                       String parentId,
                       boolean beta,
                       boolean display,
                       boolean newWindow,
                       List<Role> roles,
                       List<ResourceColumn> columns,
                       List<ResourceButton> buttons,
                       List<Resource> children) {
        this.sn = sn;
        this.name = name;
        this.code = code;
        this.url = url;
        this.icon = icon;
        this.location = location;
        this.enabled = enabled;
        this.descript = descript;
        this.hasChildren = hasChildren;
        this.parentId = parentId;
        this.beta = beta;
        this.display = display;
        this.newWindow = newWindow;
        this.roles = roles;
        this.columns = columns;
        this.buttons = buttons;
        this.children = children;
    }

    /**
     * Fluent builder: each setter stores a value and returns this, and build() may be called more
     * than once.
     */
    public static class ResourceBuilder {
        private String id;
        private String createdBy;
        private Date createdDate;
        private String lastModifiedBy;
        private Date lastModifiedDate;
        private String sn;
        private String name;
        private String code;
        private String url;
        private String icon;
        private Integer location;
        /**
         * enabled and display default to true here, as on the entity, so leaving them out yields a
         * visible, enabled resource.
         */
        private boolean enabled = true;
        private String descript;
        private boolean hasChildren;
        private String parentId;
        private boolean beta;
        private boolean display = true;
        private boolean newWindow;
        /**
         * These list instances go into every Resource built from this builder, so two build()
         * calls share the same lists unless new ones are passed in.
         */
        private List<Role> roles = new ArrayList<>();
        private List<ResourceColumn> columns = new ArrayList<>();
        private List<ResourceButton> buttons = new ArrayList<>();
        private List<Resource> children = new ArrayList<>();

        /**
         * Package-private; outside code starts from Resource.builder().
         */
        ResourceBuilder() {
        }

        /**
         * id and the four audit fields exist only on the builder path; the protected constructor
         * does not take them.
         */
        public ResourceBuilder id(String id) {
            this.id = id;
            return this;
        }

        public ResourceBuilder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public ResourceBuilder createdDate(Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public ResourceBuilder lastModifiedBy(String lastModifiedBy) {
            this.lastModifiedBy = lastModifiedBy;
            return this;
        }

        public ResourceBuilder lastModifiedDate(Date lastModifiedDate) {
            this.lastModifiedDate = lastModifiedDate;
            return this;
        }

        public ResourceBuilder sn(String sn) {
            this.sn = sn;
            return this;
        }

        public ResourceBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ResourceBuilder code(String code) {
            this.code = code;
            return this;
        }

        public ResourceBuilder url(String url) {
            this.url = url;
            return this;
        }

        public ResourceBuilder icon(String icon) {
            this.icon = icon;
            return this;
        }

        public ResourceBuilder location(Integer location) {
            this.location = location;
            return this;
        }

        public ResourceBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ResourceBuilder descript(String descript) {
            this.descript = descript;
            return this;
        }

        public ResourceBuilder hasChildren(boolean hasChildren) {
            this.hasChildren = hasChildren;
            return this;
        }

        public ResourceBuilder parentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public ResourceBuilder beta(boolean beta) {
            this.beta = beta;
            return this;
        }

        public ResourceBuilder display(boolean display) {
            this.display = display;
            return this;
        }

        public ResourceBuilder newWindow(boolean newWindow) {
            this.newWindow = newWindow;
            return this;
        }

        /**
         * Stores the list reference as is; a null passed here reaches the Resource unchanged.
         */
        public ResourceBuilder roles(List<Role> roles) {
            this.roles = roles;
            return this;
        }

        public ResourceBuilder columns(List<ResourceColumn> columns) {
            this.columns = columns;
            return this;
        }

        public ResourceBuilder buttons(List<ResourceButton> buttons) {
            this.buttons = buttons;
            return this;
        }

        public ResourceBuilder children(List<Resource> children) {
            this.children = children;
            return this;
        }

        /**
         * The argument order must match the public constructor's parameters, since several
         * neighbours share a type (name, code and url are all String) and a swap would still
         * compile.
         */
        public Resource build() {
            return new Resource(this.id, this.createdBy, this.createdDate, this.lastModifiedBy, this.lastModifiedDate, this.sn, this.name, this.code, this.url, this.icon, this.location, this.enabled, this.descript, this.hasChildren, this.parentId, this.beta, this.display, this.newWindow, this.roles, this.columns, this.buttons, this.children);
        }

        @Override
        public String toString() {
            // Prints every collected value, with lists rendered through their elements' toString.
            return "Resource.ResourceBuilder(id=" + this.id + ", createdBy=" + this.createdBy + ", createdDate=" + this.createdDate + ", lastModifiedBy=" + this.lastModifiedBy + ", lastModifiedDate=" + this.lastModifiedDate + ", sn=" + this.sn + ", name=" + this.name + ", code=" + this.code + ", url=" + this.url + ", icon=" + this.icon + ", location=" + this.location + ", enabled=" + this.enabled + ", descript=" + this.descript + ", hasChildren=" + this.hasChildren + ", parentId=" + this.parentId + ", beta=" + this.beta + ", display=" + this.display + ", newWindow=" + this.newWindow + ", roles=" + this.roles + ", columns=" + this.columns + ", buttons=" + this.buttons + ", children=" + this.children + ")";
        }
    }
}
