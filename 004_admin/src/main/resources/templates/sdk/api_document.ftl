<#-- API document of a group: each API's address, parameters and result samples -->
<#macro params list>
| 名称 | 类型 | 位置 | 必填 | 默认值 | 描述 |
|---|---|---|---|---|---|
<#list list as param>
| ${param.name} | ${(param.type)!""} | ${(param.position)!""} | ${param.required?string("是", "否")} | ${(param.defaultValue)!""} | ${(param.description)!""} |
</#list>
</#macro>
# ${group} API文档

服务地址: ${host}
<#list apis as api>

## ${api.name}

${(api.description)!""}

- 请求: `${(api.httpMethod)!"ANY"} ${host}${api.path}`
- 需要授权: ${api.authorized?string("是", "否")}

### 请求参数

<@params api.requestParams/>
<#if api.bodyDescription?has_content>

### Body

${api.bodyDescription}
</#if>

### 返回参数

<@params api.responseParams/>
<#if api.resultSample?has_content>

### 成功返回示例

```
${api.resultSample}
```
</#if>
<#if api.failResultSample?has_content>

### 失败返回示例

```
${api.failResultSample}
```
</#if>
</#list>
