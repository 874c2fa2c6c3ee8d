{
  "dev_cdn": {"brands": [], "environments": []},
  "uat_cdn": {"brands": [], "environments": []},
  "preprod_cdn": {"brands": [], "environments": []},
  "prod_cdn": {"brands": ["brand_config.json"], "environments": ["environment_config.json"]}
}
