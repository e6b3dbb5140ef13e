// Stand-in for the UC game SDK (stubs/, not the real SDK): what the game asks to be paid.
package cn.uc.gamesdk.info;

public class PaymentInfo {
	public String roleId;
	public String roleName;
	public String grade;
	public String customInfo;
	public int serverId;
	public int amount;
	public boolean allowContinuousPay;

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setAllowContinuousPay(boolean allowContinuousPay) {
		this.allowContinuousPay = allowContinuousPay;
	}
}
