package milemex;

public class replicator implements Runnable {

	// SQL COMMENT statements for the service tables of the replication process
	public static final String COMMENTS =
	"COMMENT ON TABLE public.ora2pg_debuglog IS 'Журнал сообщений отладки';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.id IS 'id записи';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.log_datetime IS 'дата и время';\n"+
	"COMMENT ON COLUMN public.ora2pg_debuglog.log_message IS 'сообщение пользователю';\n"+
	"---\n"+
	"COMMENT ON TABLE public.ora2pg_errlog IS 'Журнал ошибок';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.slot_name IS 'Slot';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.err_timestamp IS 'Дата и время ошибки';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.sql_code IS 'SQL error code';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.sql_state IS 'SQL error state';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.ora_schema IS 'Имя схемы Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.ora_table IS 'Имя таблицы Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.pg_schema IS 'Имя схемы Postgres';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.pg_table IS 'Имя таблицы Postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.pg_constraint IS 'Нарушенное ограничение целостности в Postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.dmltype IS 'Тип DML: INSERT/UPDATE/DELETE/COMMIT';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.message IS 'Error message';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.srcstmt IS 'SQL оператор для подстановки переменных batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.synstmt IS 'Cинтезированный полный текст SQL оператора';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.noinbatch IS 'Порядковый номер оператора в batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.noinbind IS 'Прядковый номер bind-переменной (ели ошибка вызвана в процессе bind)';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.\"position\" IS 'LCR position';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.scn IS 'SCN';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.skip_by_rule_no IS 'ошибка игнорирована в соответствии с правилом указанного номера';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_unsuccessful IS '=Y если повторение по правилу обработки ошибок было неуспешным';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_tx_by_rule_no IS 'ошибка вызвала повторение транзакции в соответствии с правилом указанного номера';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.phase IS 'фаза возникновения ошибки';\n"+		
	"COMMENT ON COLUMN public.ora2pg_errlog.batchdmls IS 'Количество DML в batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.batchbytes IS 'Количество байтов в batch';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.txdmls IS 'Количество DML от начала транзакции';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.txbytes IS 'Количество байт от начала транзакции';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.pgsession_state IS 'Состояние сенаса в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_mode IS 'Режим повтора транзакции';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.stack_trace IS 'Стек вызовов в JVM';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.repeat_possible IS 'Возможна ли поворная обработка транзакции';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.skip_possible IS 'Возможность игнорировать ошибку';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.notes IS 'Примечания пользователя';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errlog.user_decision IS 'Решение пользователя:\n"+
	                                            "A-abort program\n"+
	                                            "R-restart program\n"+
	                                            "r-repeat transaction\n"+
	                                            "s-skip error (ignore)"+
	                                                 "';\n"+
	"COMMENT ON COLUMN public.ora2pg_errlog.id IS 'id записи';\n"+
    "COMMENT ON COLUMN public.ora2pg_errlog.pg_maintainer_pid IS 'backend pid в служебном Postgres';\n"+		
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_errhndl IS 'Правила обработки ошибок';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.id IS 'id правила';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.rule_no IS 'Порядковый номер правила';\n"+	
	"COMMENT ON COLUMN public.ora2pg_errhndl.slot_name IS 'Слот';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.ora_schema IS 'Схема';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.ora_table IS 'Таблица';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.dml_type IS 'Тип DML';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.\"sqlcode\" IS 'SQL Error Code';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.\"sqlstate\" IS 'SQL Error State';\n"+ 
	"COMMENT ON COLUMN public.ora2pg_errhndl.pg_constraint IS 'Ограничение нарушенное в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.what_to_do IS 'S-игнорировать ошибку, R-repeat transacton';\n"+
	"COMMENT ON COLUMN public.ora2pg_errhndl.notes IS 'Примечание';\n"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_proc IS 'Состояние процесса репликации';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.xout IS 'Xstream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.start_time IS 'Время старта';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.duration IS 'Продолжительность работы';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.arclog_size IS 'Суммарные размер архивных журналов Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_total IS 'Память в распоряжении JVM';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_used IS 'Используемая память JVM';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.jvm_mem_used_pct IS '% используемой памяти JVM';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.status IS 'Состояние процесса:\n"+
	                                                                  "ACTIVE - выполняется обработка LCR\n"+
	                                                                  "ERROR - процесс остановлен из-за ошибки\n"+
	                                                                  "ABORT - процесс срочно остановлен по команде пользователя\n"+
	                                                                  "STOP - процесс планово остановле по комане пользователя\n"+
	                                                                  "IDLE - простой\n"+
	                                                                  "STARTING - процесс в состоянии запуска\n"+
	                                                                  "STOPPING - процесс в состоянии плановой остановки\n"+
	                                                                  "RESTARTING - процесс в состоянии перезапуска"+
	                                                                  "';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.command IS 'Команда пользователя';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.response IS 'Ответ на команду пользователя';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.error IS 'Ошибка процесса';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.logmnr_state IS 'Состояние сеанса LogMiner';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.capture_state IS 'Состояние процесса захвата по V$XSTREAM_CAPTURE';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.xout_state IS 'Состояние процесса XStream out по \n V$XSTREAM_OUTBOUND_SERVER';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.connect_info IS 'Данные сеанса в Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.pgconnect_info IS 'Данные сеанса в целевом PG';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.otime_minus_ptime IS 'Разница во времени исходной и целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.pid IS 'PID процесса репликации в ОС';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc.version IS 'Версия MileMex';\n"+	
	"COMMENT ON COLUMN public.ora2pg_proc.config_name IS 'Имя конфиг-файла';\n"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_proc_par IS 'Параметрф процесса репликации, которые могут меняться во время выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.param_code IS 'Код параметра';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.param_value IS 'Значение параметра';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.param_type IS 'Тип анных параметра';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.minv IS 'Минимальное возможное значение';\n"+
	"COMMENT ON COLUMN public.ora2pg_proc_par.maxv IS 'Максимальное возможное значение';\n"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_slots IS 'Состояние слотов репликации';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.slot_name IS 'Имя слота';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.status IS 'Состояние:\n"+
	                                             "ACTIVE - процесс читает DML из очереди и применяет их в Postgres\n"+
                                                 "IDLE - простой (очередь DML пуста)\n"+
                                                 "ERROR - прочесс в состоянии ошибки\n"+
                                                 "ABORT - процесс срочно остановлен \n"+
                                                 "STOP - процесс остановлен штатно\n"+
                                                 "STARTING - процесс запускается"+
	"';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.in_bytes IS 'Количество байтов записанных в очередь процессом чтения из Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.in_commits IS 'Количество операторов COMMIT записанных в очередь процессом чтения из Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.in_dmls IS 'Количество операторов insert/update/delete записанных в очередь процессом чтения из Oracle';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.q_bytes IS 'Количество байтов в очереди';\n"+	
	"COMMENT ON COLUMN public.ora2pg_slots.q_commits IS 'Количество commit в очереди';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.q_dmls IS 'Количество insert/update/delete в очереди';\n"+	
	"COMMENT ON COLUMN public.ora2pg_slots.out_bytes IS 'Количество байтов переданных в целевую БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.out_commits IS 'Количество commit выполненных в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.out_dmls IS 'Количество insert/update/delete выполненных в целевой БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.lastcommitoriginaldate IS 'Время завершения транзакции в исхоной БД';\n"+
	"COMMENT ON COLUMN public.ora2pg_slots.lastcommitpos IS 'LCR позиция последнего commit, который выполнен в целевой БД';\n"+	
	"COMMENT ON COLUMN public.ora2pg_slots.lastcommitscn IS 'SCN последнего commit, который выполнен в целевой БД';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.history IS 'Информация о последних 50-ти операциях в целевой БД';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.rate_out_bytes IS 'Текущая скорость выполнения операций в целевой БД в байт/сек';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.executeBatchDuration IS 'Длительность c точностью до миллисекунд выполнения в целевой БД текущего batch. Пусто если сейчас ничего не выполняется.';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.rate_in_bytes IS 'Текущая скорость записи данных из Oracle в очередь в байт/сек';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.when_status_changed IS 'Время последнего изменения состояния';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.repeat_mode IS 'Находится ли процесс в состянии повтора транзакции при обработке ошибки';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.pgsession_state IS 'Текущее состояние сеанса в целевой БД';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.seek_scn IS 'Последний полученный SCN в режиме SEEK';\n"+
    "COMMENT ON COLUMN public.ora2pg_slots.\"lag\" IS 'Временной лаг c точностью до миллисекунд между исхожней и целевой БД по последнему применённому  "+
                                                          "в целевой БД commit.';\n"+
	"--\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.slot_name IS 'Слот';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.pg_schema IS 'Имя схемы в postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.pg_table IS 'Имя таблицы в postgres';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.dml_type IS 'Тип DML-оператора';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.cnt IS 'Количество выполнений';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.total_time IS 'Общее время';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.min_time IS 'Минимальное время';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.max_time IS 'Максимальное время';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.first_time IS 'Длительность первого выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.last_time IS 'Длительность последнего выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.first_change IS 'Дата и время первого выполнения';\n"+
	"COMMENT ON COLUMN public.ora2pg_pgdmlstats.last_change IS 'Дата и время последнего выполнения';"+
    "COMMENT ON COLUMN public.ora2pg_pgdmlstats.split IS 'Признак разделяемости таблицы по слотам';"+
    "COMMENT ON COLUMN public.ora2pg_pgdmlstats.bytes IS 'Общее количество реплицированных байтов';"+  
	"COMMENT ON TABLE public.ora2pg_pgdmlstats IS 'Статистика DML в Postgres';"+
	"--\n"+
	"COMMENT ON TABLE public.ora2pg_stats IS 'Накопительная общая статистика процесса репликации с момента последнего запуска';\n"+
	"COMMENT ON COLUMN public.ora2pg_stats.xout IS 'XStream server';\n"+
	"COMMENT ON COLUMN public.ora2pg_stats.metrica IS 'Метрика';\n"+
	"COMMENT ON COLUMN public.ora2pg_stats.value IS 'Значение';";

}
