CREATE TABLE awf_report_template (
    template_id   varchar(64) PRIMARY KEY,
    template_name varchar(255) NOT NULL,
    template_desc text,
    report_name   varchar(255),
    automatic     boolean
);

CREATE TABLE awf_chart (
    chart_id     varchar(64) PRIMARY KEY,
    chart_name   varchar(255) NOT NULL,
    chart_type   varchar(64) NOT NULL,
    chart_desc   text,
    chart_config text NOT NULL
);

CREATE TABLE awf_report_template_map (
    template_id   varchar(64) NOT NULL REFERENCES awf_report_template (template_id),
    chart_id      varchar(64) NOT NULL REFERENCES awf_chart (chart_id),
    display_order integer NOT NULL,
    PRIMARY KEY (template_id, chart_id)
);

CREATE TABLE awf_report (
    report_id   varchar(64) PRIMARY KEY,
    template_id varchar(64) NOT NULL REFERENCES awf_report_template (template_id),
    report_name varchar(255) NOT NULL,
    report_desc text,
    publish_dt  timestamp NOT NULL
);

CREATE TABLE awf_report_data (
    data_id       varchar(64) PRIMARY KEY,
    report_id     varchar(64) NOT NULL REFERENCES awf_report (report_id),
    chart_id      varchar(64) NOT NULL REFERENCES awf_chart (chart_id),
    values        text NOT NULL,
    display_order integer NOT NULL
);
