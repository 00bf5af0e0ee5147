/*
 * Holds a cost process route as plain data: header values such as the organizations, number, name,
 * version, material and two Boolean flags, a list of sequence-number rows, and a list of standard
 * operation rows, each of which owns its own list of activity rows. The lists have no setters:
 * they are created empty with their owning object and grow through the addNew methods, which
 * append a blank row and hand it back for the caller to fill through its setters. Unset numeric
 * ids read as 0L rather than null, except the route id, and both Boolean flags start as true.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 	成本工艺路线DTO
 */
public class CostProcessRouteDyo implements Serializable{

    /**
     * Explicit stream version id; Java serialization rejects a stream whose id differs from this
     * value.
     */
    private static final long serialVersionUID = 6179003215520220907L;

    /**
     * 	成本工艺路线id
     */
    private Long id;
    
    /**
     * 	核算组织
     */
    private Long createOrg= 0L;

    /**
     * 	成本核算单位
     */
    private Long manuOrg = 0L;

    /**
     * 	工序顺序号类型条目
     */
    private List<EntryRow> entryRows;
    
    /**
     * 	工艺路线中标准工序条目
     */
    private List<processEntryRow> processEntryRows;
    
    /**
     * 	编号
     */
    private String number;

    /**
     * 	名称
     */
    private String name;

    /**
     * 	版本
     */
    private Long version = 0L;

    /**
     * 	物料
     */
    private Long material = 0L;

    /**
     * 	辅助属性
     */
    private Long auxpty = 0L;

    /**
     * 	关键列
     */
    private String keycol = "";
    
    /**
     * 	是否主工艺
     */
    private Boolean mainProcess = true;

    /**
     * 	包含准备时间
     */
    private Boolean includePrepareTime = true;

    /**
     * Both top-level lists are created here, so getEntryRows and getProcessEntryRows never return
     * null and the addNew methods can append at once; the capacity of 10 is only an initial size,
     * not a limit.
     */
    public CostProcessRouteDyo() {
        entryRows = new ArrayList<>(10);
        processEntryRows = new ArrayList<>(10);
    }

    /**
     * Returns null until setId is called, because id, unlike the other ids, has no 0L default.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public Long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(Long manuOrg) {
        this.manuOrg = manuOrg;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

	/**
	 * Reads true until setMainProcess stores another value; the setter accepts null and the getter
	 * then returns it as is.
	 */
	public Boolean getMainProcess() {
		return mainProcess;
	}

	public void setMainProcess(Boolean mainProcess) {
		this.mainProcess = mainProcess;
	}

	/**
	 * Returns the list held by this object itself, not a copy, so rows added or removed through it
	 * change the route.
	 */
	public List<EntryRow> getEntryRows() {
		return entryRows;
	}

	public Boolean getIncludePrepareTime() {
		return includePrepareTime;
	}

	public void setIncludePrepareTime(Boolean includePrepareTime) {
		this.includePrepareTime = includePrepareTime;
	}

	/**
	 * Returns the operation list itself, so changes made through it, including through
	 * addNewProcessEntryRow, are shared with this route.
	 */
	public List<processEntryRow> getProcessEntryRows() {
		return processEntryRows;
	}

	/**
	 * Starts as an empty string rather than null.
	 */
	public String getKeycol() {
		return keycol;
	}

	public void setKeycol(String keycol) {
		this.keycol = keycol;
	}
	
	/**
	 * Creates an empty EntryRow, appends it at the end of entryRows and returns that same
	 * instance, so values set on the returned row show up in the list; calling it twice adds two
	 * separate rows.
	 */
	public EntryRow addNewEntryRow(){
		EntryRow row = new EntryRow();
		entryRows.add(row);
		return row;
	}
	
	/**
	 * Same pattern as addNewEntryRow for the operation list; the new row already has its own empty
	 * activity list and zero defaults.
	 */
	public processEntryRow addNewProcessEntryRow(){
		processEntryRow row = new processEntryRow();
		processEntryRows.add(row);
		return row;
	}
	
	/**
	 * One sequence-number row; both values are plain strings with no default, so they read null
	 * until set.
	 */
	public static class EntryRow implements Serializable{
		
		/**
		 * 	顺序号
		 */
		private String processSeq;
		
		/**
		 * 	顺序号类型
		 */
		private String processseqtype;

		public String getProcessSeq() {
			return processSeq;
		}

		public void setProcessSeq(String processSeq) {
			this.processSeq = processSeq;
		}

		public String getProcessseqtype() {
			return processseqtype;
		}

		public void setProcessseqtype(String processseqtype) {
			this.processseqtype = processseqtype;
		}
		
	}
    
    /**
     * One standard operation in the route; numeric ids default to 0L and baseBatchQty to
     * BigDecimal.ZERO, so values never set read as zero rather than null.
     */
    public static class processEntryRow implements Serializable{

        /**
         * 	主工序编码
         */
        private String parent;

        /**
         * 	基本批量
         */
        private BigDecimal baseBatchQty = BigDecimal.ZERO;

        /**
         * 	工序编码
         */
        private String operationNo;
        
        /**
         * 	操作
         */
        private Long operation = 0L;

        /**
         * 	操作说明
         */
        private String operationDesc;

        /**
         * 	加工类型
         */
        private String machiningType;

        /**
         * 	工作中心
         */
        private Long workCenterId = 0L;

        /**
         * 	生产组织
         */
        private Long productionOrg = 0L;

        /**
         * Created with each operation row, so every operation owns a separate, non-null activity
         * list.
         */
        private List<ActEntryRow> actEntryRows = new ArrayList<>(10);

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getOperationNo() {
            return operationNo;
        }

        public void setOperationNo(String operationNo) {
            this.operationNo = operationNo;
        }

        public BigDecimal getBaseBatchQty() {
            return baseBatchQty;
        }

        /**
         * Accepts null, which replaces the ZERO default; code doing arithmetic on getBaseBatchQty
         * then gets null back.
         */
        public void setBaseBatchQty(BigDecimal baseBatchQty) {
            this.baseBatchQty = baseBatchQty;
        }

        public Long getOperation() {
            return operation;
        }

        public void setOperation(Long operation) {
            this.operation = operation;
        }

        public List<ActEntryRow> getActEntryRows() {
            return actEntryRows;
        }

        public String getMachiningType() {
            return machiningType;
        }

        public void setMachiningType(String machiningType) {
            this.machiningType = machiningType;
        }

        public Long getWorkCenterId() {
            return workCenterId;
        }

        public void setWorkCenterId(Long workCenterId) {
            this.workCenterId = workCenterId;
        }

        public Long getProductionOrg() {
            return productionOrg;
        }

        public void setProductionOrg(Long productionOrg) {
            this.productionOrg = productionOrg;
        }

        public String getOperationDesc() {
            return operationDesc;
        }

        public void setOperationDesc(String operationDesc) {
            this.operationDesc = operationDesc;
        }
        
        /**
         * Appends a blank activity row to this operation only, not to the route, and returns it
         * for filling.
         */
        public ActEntryRow addNewActEntryRow(){
        	ActEntryRow row = new ActEntryRow();
        	actEntryRows.add(row);
        	return row;
        }
        
        /**
         * One activity under an operation; processStage has no default, while the ids start at 0L
         * and baseQty at BigDecimal.ZERO.
         */
        public static class ActEntryRow implements Serializable{

            /**
             * 	加工阶段
             */
            private String processStage;

            /**
             * 	活动
             */
            private Long activity = 0L;

            /**
             * 	活动工种单位
             */
            private Long activityUnit = 0L;

            /**
             * 	基本活动能力
             */
            private BigDecimal baseQty = BigDecimal.ZERO;

            /**
             * 	活动资源
             */
            private Long actResource = 0L;

            public String getProcessStage() {
                return processStage;
            }

            public void setProcessStage(String processStage) {
                this.processStage = processStage;
            }

            public Long getActivity() {
                return activity;
            }

            public void setActivity(Long activity) {
                this.activity = activity;
            }

            public Long getActivityUnit() {
                return activityUnit;
            }

            public void setActivityUnit(Long activityUnit) {
                this.activityUnit = activityUnit;
            }

            public BigDecimal getBaseQty() {
                return baseQty;
            }

            public void setBaseQty(BigDecimal baseQty) {
                this.baseQty = baseQty;
            }

            public Long getActResource() {
                return actResource;
            }

            public void setActResource(Long actResource) {
                this.actResource = actResource;
            }

        }
    }

}
