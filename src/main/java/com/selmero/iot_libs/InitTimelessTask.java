/*
 * Runs the deferred half of startup on the dispatcher, after Builder.commit() has registered the
 * product entities and restored local state. It connects MQTT straight away when keep-connect is
 * set and DataManager prefers push; otherwise it may hand over a saved delayed MQTT policy. It
 * then starts the job service, optional self-update reporting, a RebootTask and the default client
 * trigger. It reads the builder's params throughout, then clears them, so the builder is finished
 * once this runs.
 */
package com.selmero.iot_libs;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.sota.task.SotaReportTask;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.engine.thread.RebootTask;
import com.selmero.iot_libs.engine.trigger.CheckPeriod;
import com.selmero.iot_libs.service.ClientTrigger;
import com.selmero.iot_libs.service.JobSchedulerService;
import com.selmero.iot_libs.utils.SPFTool;

final class InitTimelessTask extends NamedRunnable {
	final OtaAgentPolicy.Builder builder;

	InitTimelessTask(OtaAgentPolicy.Builder builder, String name, Object... args) {
		super(name, args);
		this.builder = builder;
	}

	@Override
	protected final void execute() {

		OtaAgentPolicy.getParamsController().printParams();
		if (builder.params.keepConnect && DataManager.getInstance().shouldUsePush()) {
			//MQTT的连接函数
			MqttAgentPolicy.connect();
		} else {
			if (DataManager.getInstance().mqttSwitchIsOpen()) {
				// Only when the MQTT switch is open and it is not yet MQTT time is the string
				// stored under sp_mqtt_policy (empty if never saved) passed to setDelayMqttPolicy.
				if (!MqttAgentPolicy.isMqttTime()) {
					String mqttPolicy = SPFTool.getString("sp_mqtt_policy", "");
					MqttAgentPolicy.setDelayMqttPolicy(mqttPolicy);
				}
			}
		}

		// JobScheduler exists only from API 21, so older devices skip the job service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			JobSchedulerService.startJobService(OtaAgentPolicy.sCx);
		}
		if (builder.params.useSota) {
			//开始报告自升级状态
			SotaReportTask.getInstance().selfUpdateReport();
		}

		Dispatcher.getDispatcher().enqueue(new RebootTask());
		//启动客户定时唤醒服务
		if (builder.params.useDefaultClientTrigger) {
			Intent it = new Intent(builder.params.context, ClientTrigger.class);
			builder.params.context.startService(it);
			// Blocks this dispatcher thread for one second between starting ClientTrigger and
			// calling CheckPeriod.rebootAfterAlarm().
			SystemClock.sleep(1000);
			CheckPeriod.rebootAfterAlarm();
		}

		// Afterwards the builder holds no configs or params, so neither it nor this task can be
		// run again.
		builder.otaConfigs.clear();
		builder.otaConfigs = null;
		builder.params = null;
	}
}
