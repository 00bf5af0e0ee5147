/*
 * Business logger of a calculation task: every message is saved as a cad_calclog record tied to
 * the task, so users can read what the calculation did.
 */
package kd.macc.cad.algox.utils;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算业务日志
 */
public class BizLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 计算任务id
     */
    private Long taskId;

    public BizLogger(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * 保存一条日志记录
     *
     * @param title 标题
     * @param text  内容
     */
    public void writeInfo(String title, String text) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cad_calclog");
        log.set("taskid", taskId);
        log.set("title", title);
        log.set("content", text);
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
