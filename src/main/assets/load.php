{
  "dev_cdn": {"brands": [], "environments": []},
  "uat_cdn": {"brands": [], "environments": []},
  "preprod_cdn": {"brands": [], "environments": []},
  "prod_cdn": {"brands": ["brand_config.json", "brand_config_native_cashier.json", "brand_config_external_cashier.json"], "environments": ["environment_config.json"]}
}
