package milemex;

// The COMMENTS constant builds the SQL statements that add descriptive comments
// to the settings and replication description tables.
public class Prepare {



	/**
	 * COMMENTS is built once, when Prepare is first initialized, by reading the table names from
	 * Main.cfg. Main.cfg must already be assigned and filled in by then. If cfg is null,
	 * initialization throws. If a name field is still null, the text will contain "null" as the
	 * table name. Changing cfg afterwards has no effect on this string.
	 */
	public static final String COMMENTS="COMMENT ON TABLE " + Main.cfg.ora2pg_settings_release + " IS 'Версии настроек"
			+ " утилиты для экспорта и импорта';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".release_id IS 'id версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".xout IS 'XStream out server';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".imp_exp IS 'e - export,i-import';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".release_no IS 'N версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".release_date IS 'дата и время формирования';\n"
			+ "COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".import_date IS 'дата и время импорта';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".notes IS 'описание релиза';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_date IS 'дата и время применения';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_error IS 'ошибка применения';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_report IS 'Отчёт о применении релиза';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release + ".apply_sql_script IS 'SQL-скрип сгенерированный при"
			+ " применении релиза';\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_settings_release_data + " IS 'Данные версии настроек утилиты для экспорта и"
			+ " импорта';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_data + ".release_id IS 'id версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_data + ".destination IS 'назначение данных';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_data + ".data IS 'данные';\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_settings_release_script_row + " IS 'Операторы SQL скрипта сгенерированного при"
			+ " применении релиэа';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".release_id IS 'id версии';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".destination IS 'назначение данных';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".data IS 'данные';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_settings_release_script_row + ".error IS 'ошибка';\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_tab + " IS 'Описание реплицируемых таблиц';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_schema IS 'Схема в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_table IS 'Таблица в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".pg_schema IS 'Схема в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".pg_table IS 'Таблица в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".pg_name IS 'Имя таблицы в Postgres по правилам Postgres';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_xsup IS 'Возможна ли репликация таблицы черех XStream out или"
			+ " OLR\n" +
			"FULL - да\n" +
			"Все остальные значения - нет';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_iot_type IS 'Тип Index Organized Table';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_part IS 'Признак секционированности таблицы в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ora_part_row_mov IS 'Row movement опция для секционированной таблицы"
			+ " в Oracle';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".split IS " +
			"'Перечень имён столбцов таблицы (через запятую) для разделения таблицы на параллельные сеансы" +
			" (слоты) репликации';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".split_u IS " +
			"'Перечень имён столбцов таблицы для разделения таблицы на параллельные сеансы (слоты) репликации" +
			" введённый пользователем';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".slot IS 'Имя слота привязки для неразделяемой по слотам таблицы';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".slot_u IS 'Имя слота привязки для неразделяемой по сеансам таблицы,"
			+ " указанный пользователем';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".problem IS 'Описание проблемы, которая делает невозможной репликацию"
			+ " таблицы';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".warning IS 'Описание проблемы, которая может мешать репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ratio IS 'Числовой рейтинг нагрузки. Чем больше, тем выше.';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".\"exclude\" IS 'Признак исключения таблицы из репликации.\n" +
			"Любой текст, введённый пользователем в это поле, исключит таблицу из репликации.';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".notes IS 'Примечание пользователя';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".ignore_updcnt0 IS 'Игнорировать ошибки updcnt=0';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition IS 'Условие репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition_engine IS 'Парсер условий репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition_binds IS 'Переменные условия репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard IS 'Условие отбрасывания';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_cmpld IS 'Условие отбрасывания компилированное';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_mode IS 'Y:If exists;N:If Not exists';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_upd_src IS 'Source data for query binds in case update statement- O:Old record;N:New record;';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_binds IS 'Переменные условия отбрасывания';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_error IS 'Ошибка при проверке условия отбрасывания';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".discard_db IS 'В какой БД выполнять запрос';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".condition_error IS 'Ошибка при проверке условия репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".supp_log_all IS 'Необходимость наличия данных всех столбцов в redolog';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".refreshed IS 'Статус обновления:I-новый,U-обновлён,N-без изменений';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_tab + ".refreshed_notes IS 'Описание обновления';\n" +

			"---\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".id IS 'ID описания';\n" +
			"COMMENT ON TABLE " + Main.cfg.ora2pg_col + " IS 'Описание столбцов реплицируемых таблиц';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_schema IS 'Схема в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_table IS 'Таблица в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_column IS 'Столбец в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_type IS 'Тип данных в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_len IS 'Макс.длина в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_prec IS 'Точность чисел и времени в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_scale IS 'Размер дробной части чисел в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_nullable IS 'Возможность null в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_pk IS 'Порядок столбца в первичном ключе в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_uk IS 'П орядок столбца в уникальном ключе в Oracle." +
			" (Первый встречный uk без nullabe столбцов)';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ora_tc IS 'Категория типов данных в Oracle\n" +
			"S - строки символов\n" +
			"N - числа\n" +
			"D - дата/время\n" +
			"T - интервал даты/времени\n" +
			"U - двоичные данные';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_schema IS 'Схема в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_table IS 'Таблица в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_column IS 'Столбец в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_column_name IS 'Имя столбца в Postgres по правилам в Postgres';\n"
			+

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_type IS 'Тип данных в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_len IS 'Макс.длина в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_prec IS 'Точность чисел и времени в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_scale IS 'Точность чисел и времени в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_nullable IS 'Возможность null в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_pk IS 'Порядок столбца в первичном ключе в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_uk IS 'П орядок столбца в уникальном ключе в Postgres. (Первый"
			+ " встречный uk без nullabe столбцов)';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_ukh IS 'Признак вхождения столбца в какой-нибудь уникальный ключ"
			+ " в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_tc IS 'Категория типов данных в Postgres\n" +
			"S - строки символов\n" +
			"N - числа\n" +
			"D - дата/время\n" +
			"T - интервал даты/времени\n" +
			"U - двоичные данные';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".problem IS 'Описание проблемы, которая не даёт возможности"
			+ " реплицировать данные столбца или таблицы вцелом.';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".oracolumn_id IS 'Порядковый номер столбца при создании таблицы в"
			+ " Oracle';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".notes IS 'Примечания пользователя';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".\"expression\" IS 'Выражение для синтеза значения столбца';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".expression_binds IS 'Переменные выражения для синтеза значения"
			+ " столбца';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".\"exclude\" IS 'Признак исключения столбца из репликации." +
			" Любой текст, введённый в это поле исключает столбец из репликации';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".warning IS 'Описание проблемы рискованной репликации';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ident IS 'Признак вхождения столбца в индентификатор,"
			+ " используемый для идентификации строки в целевой базе';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".ident_u IS 'Признак вхождения столбца в индентификатор," +
			" используемый для идентификации строки в целевой базе." +
			"\nУказывается пользователем.';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".pg_func IS 'Функция - обёртка в целевой БД над данными столбца';\n"
			+
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".refreshed IS 'Статус обновления:I-новый,U-обновлён,N-без"
			+ " изменений';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".refreshed_notes IS 'Описание обновления';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_col + ".slg_member IS 'Y-столбец должен быть членом supplemental log group';\n"
			+
			"---\n" +

			"COMMENT ON TABLE " + Main.cfg.ora2pg_seq + " IS 'Описание последовательностей реплицируемых таблиц';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_schema IS 'Схема в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_sequence IS 'Sequence в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_last_value IS 'Последнее значение в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_max_value IS 'Максимальное значение в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_min_value IS 'Минимальное значение в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_incr IS 'Инкремент в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".pg_cch IS 'Размер кэш в Postgres';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_schema IS 'Схема в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_sequence IS 'Sequence в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_last_value IS 'Последнее значение в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_max_value IS 'Максимальное значение в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_min_value IS 'Минимальное значение в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_incr IS 'Инкремент в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".ora_cch IS 'Размер кэш в Oracle';\n" +

			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".sql4set IS 'Оператор SQL для установки значения в"
			+ " Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".err IS 'Ошибка установки значения в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".problem IS 'Описание проблемы выявленной на этапе"
			+ " подготовки';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".warning IS 'Предупреждение о возможных проблемах';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".\"exclude\" IS 'Признак исключения последовательности из процесса"
			+ " установки значений в Postgres';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".datestamp IS 'Время и дата изучения последовательности';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_seq + ".dateora2pg IS 'Время и дата установки значения в postgres';\n" +
			"--\n" +
			"\n" +
			"COMMENT ON TABLE " + Main.cfg.ora2pg_scripts + " IS 'Скрипты для выполнения в Oracle';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_scripts + ".xout IS 'XStrream server';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_scripts + ".destination IS 'Назначение скрипта';\n" +
			"COMMENT ON COLUMN " + Main.cfg.ora2pg_scripts + ".script IS 'Текст скрипта';\n";



}
